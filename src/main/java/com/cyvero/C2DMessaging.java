package com.cyvero;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Asks Google's C2DM service for a registration id; the id arrives later as a REGISTRATION
 * broadcast.
 */
public class C2DMessaging {
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";

	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		// Tells the service which app asks.
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT, PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}
}
