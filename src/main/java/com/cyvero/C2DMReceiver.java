/*
 * Handles push registration results and incoming push messages by forwarding both to the CyveRo
 * singleton. A new registration ID is handed over so the device is sent to the server again. A
 * message's extras become a notification titled with the app's label.
 */
package com.cyvero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Receives registration IDs and push messages for this app and hands both to the CyveRo
 * singleton.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
	public C2DMReceiver() {
		
		super("push-sender@mail.example");
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException
	{
		Log.e(CyveRo.TAG, "Registration ID arrived: Fantastic!!!");
		Log.e(CyveRo.TAG, registrationId);
		
		try {
			// Any failure while storing or syncing the ID is only printed, so the registration
			// callback itself does not fail.
			CyveRo.getInstance().updateRegistrationId(context, registrationId );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.d(CyveRo.TAG, "got a message from core push");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// Fallback title, kept if the lookup of this package's label fails.
			String appName = "Core Push";
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				appName =  pi.applicationInfo.loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			CyveRo.getInstance().generateNotification(context, extras, appName);

		}
	}

	@Override
	public void onError(Context context, String errorId)
	{
		// errorId is not looked at; errors are only logged.
		Log.e(CyveRo.TAG, "Error occured!!!");
	}
}
