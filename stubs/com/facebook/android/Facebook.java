package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook SDK's session, a sign-in service that is not rebuilt here:
 * authorize signs in at once and the session stays valid until logout. Nothing reaches Facebook.
 */
public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private boolean sessionValid;

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		sessionValid = true;
		listener.onComplete(new Bundle());
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) throws MalformedURLException, IOException {
		sessionValid = false;
	}
}
