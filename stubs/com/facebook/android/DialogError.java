package com.facebook.android;

/**
 * Stand-in for the old Facebook SDK's error of its sign-in dialog.
 */
public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
