/*
 * Shows the post as plain text with Share and Cancel buttons and settles locally from the
 * session's state, unlike the Facebook SDK's dialog, which loads Facebook's feed page. The Builder
 * ignores its action argument.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's feed dialog; Facebook can't be reached here. It shows the post's
 * text with Share and Cancel. Share completes with the posted values while the session is open and
 * fails with an error otherwise; Cancel reports a cancel.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private WebDialog(Context context, final Session session, final Bundle params,
			final OnCompleteListener listener) {
		super(context);
		TextView post = new TextView(context);
		post.setText(params.getString("name") + "\n" + params.getString("caption") + "\n"
				+ params.getString("description") + "\n" + params.getString("link") + "\n"
				+ params.getString("picture"));
		Button share = new Button(context);
		share.setText("Share");
		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if (session != null && session.isOpened()) {
					listener.onComplete(new Bundle(params), null);
				} else {
					listener.onComplete(null, new FacebookException("The session is not open"));
				}
			}
		});
		Button cancel = new Button(context);
		cancel.setText("Cancel");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				listener.onComplete(null, new FacebookOperationCanceledException("User canceled the post"));
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(post);
		layout.addView(share);
		layout.addView(cancel);
		setContentView(layout);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.session = session;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, params, listener);
		}
	}
}
