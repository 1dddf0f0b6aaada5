/*
 * Opens a session at once when asked and calls its callbacks synchronously, unlike the Facebook
 * SDK, which opens through its login flow. saveSession keeps only the state name.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's sign-in session; Facebook can't be reached here. A session
 * opens when asked (the stand-in accepts the login) and tells its callbacks of each new state;
 * saveSession and restoreSession keep its state across an activity's recreation.
 */
public class Session {
	private static final String SAVED_STATE_KEY = "com.facebook.Session.state";
	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putString(SAVED_STATE_KEY, session.state.name());
		}
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String saved = bundle.getString(SAVED_STATE_KEY);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved);
		session.addCallback(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		setState(SessionState.CLOSED);
	}

	/**
	 * Always returns false, unlike the SDK, which handles the login result here.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, null);
		}
	}

	@Override
	public String toString() {
		return "Session{state:" + state + "}";
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}
}
