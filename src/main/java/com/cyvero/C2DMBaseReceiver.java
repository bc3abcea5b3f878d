/*
 * Receives C2DM broadcasts on the IntentService worker thread and routes them by action. A
 * registration result goes to onError when it carries an error, otherwise to onRegistered when it
 * carries an id. A received message goes to onMessage. Subclasses must supply onMessage and
 * onError, while onRegistered does nothing unless overridden. runIntentInService points an
 * incoming intent at the C2DMReceiver service and starts it, which is how broadcasts reach
 * onHandleIntent.
 */
package com.cyvero;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Service that handles the C2DM broadcasts: registration results and push messages.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	public C2DMBaseReceiver(String senderId) {
		// The sender id names the service's worker thread.
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	/**
	 * The default does nothing. An IOException thrown by an override is caught in onHandleIntent
	 * and only printed, so a failed registration step is not retried or reported further.
	 */
	public void onRegistered(Context context, String registrationId) throws IOException {
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Actions other than the two constants match no branch and are ignored.
		if (REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String error = intent.getStringExtra(EXTRA_ERROR);
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			// An error wins over an id: when both extras are present only onError runs, and when
			// neither is present no callback is called.
			if (error != null) {
				Log.e(CyveRo.TAG, "Registration error " + error);
				onError(context, error);
			} else if (registrationId != null) {
				try {
					onRegistered(context, registrationId);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (C2DM_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/**
	 * Hands a broadcast's intent to the app's C2DMReceiver service.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// setClass replaces any component already on the intent but keeps its action and extras,
		// so onHandleIntent still sees the original action.
		intent.setClass(context, C2DMReceiver.class);
		context.startService(intent);
	}
}
