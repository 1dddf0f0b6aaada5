package com.prireza.android.Popit.fb;

import android.app.Application;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * The application: holds the Facebook login state, the current user and the friends for the
 * activities, and names the keys they keep them under in a saved Bundle.
 */
public class FBApplication extends Application {
	private static final String LOGGED_IN_KEY = "logged_in";
	private static final String CURRENT_FB_USER_KEY = "current_fb_user";
	private static final String FRIENDS_KEY = "friends";

	private boolean loggedIn;
	private GraphUser currentFBUser;
	private List<GraphUser> friends;

	public static String getLoggedInKey() {
		return LOGGED_IN_KEY;
	}

	public static String getCurrentFbUserKey() {
		return CURRENT_FB_USER_KEY;
	}

	public static String getFriendsKey() {
		return FRIENDS_KEY;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public GraphUser getCurrentFBUser() {
		return currentFBUser;
	}

	public void setCurrentFBUser(GraphUser currentFBUser) {
		this.currentFBUser = currentFBUser;
	}

	public List<GraphUser> getFriends() {
		return friends;
	}

	public void setFriends(List<GraphUser> friends) {
		this.friends = friends;
	}
}
