package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the old Facebook SDK's request runner, not rebuilt here: a request answers from a
 * background thread, onComplete while the session is valid and onFacebookError when it is not.
 * Nothing is sent anywhere.
 */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle params, final String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (facebook.isSessionValid()) {
					listener.onComplete("{\"path\":\"" + graphPath + "\",\"method\":\"" + httpMethod + "\"}", state);
				} else {
					listener.onFacebookError(new FacebookError("Not signed in"), state);
				}
			}
		}.start();
	}
}
