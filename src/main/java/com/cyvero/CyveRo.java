/*
 * Holds the app's push settings in one shared instance and drives two flows. Registration goes
 * through C2DMessaging. When the registration ID comes back, updateRegistrationId stores it on a
 * lazily built Device and calls sync, which PUTs the device's JSON through a Connection built once
 * with a handler that logs the outcome. generateNotification turns an incoming message Bundle into
 * a status-bar notification that opens either the configured responder activity or an action named
 * after the package. setAppKey must run before the first sync, since the credentials are captured
 * only when the Connection is first built.
 */
package com.cyvero;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.github.droidfu.R;

import org.apache.http.auth.UsernamePasswordCredentials;

public class CyveRo {
	public static final String TAG = "CyveRo";
	private static CyveRo instance = null;
	private Handler handler;
	/**
	 * Base URL for device registration; the cyvero.url system property overrides the built-in
	 * default.
	 */
	public static final String CyveRoBaseURL = System.getProperty("cyvero.url", "https://register.cyvero.com/v1");
	private String username = null;
	private String appKey = null;
	private String senderId = null;
	private Device device;
	private Connection connection;

	private Class<? extends Activity> notificationResponder;

	protected CyveRo() {}

	public static CyveRo getInstance() {
		if (instance == null) {
			instance = new CyveRo();
		}

		return instance;
	}
	
	/**
	 * The Device is created only if none exists yet, so a later token replaces the earlier one on
	 * the same object before it is sent again.
	 */
	protected void updateRegistrationId(Context context, String registrationId) {
		if(device == null) {
			device = new Device(context);
		}
		device.token = registrationId;
		Log.d(TAG, "Re-registering with core push registration id");
		try {
			sync(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// register with g cloud service
	public void register(Context context, String senderId) {
		// The senderId argument is passed through as given; the stored senderId field is not read
		// here.
		C2DMessaging.register(context, senderId);
    }
	
	// register with core push
	protected void sync(Context context) throws Exception {
		Log.d(TAG, "registering with core push");
		
		if(handler == null) {
			// Built on the first sync and reused. On failure obj holds an Exception, on success
			// the response String.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
					case Connection.DID_START:
						Log.v("cyvero", "Starting ...");
						return;
					case Connection.DID_ERROR:
						Exception e = (Exception) msg.obj;
						e.printStackTrace();
						Log.v("cyvero", "Connection failed.");
						return; // return even in the case of failure.
					case Connection.DID_SUCCEED:
						String resp = (String) msg.obj;
						Log.v("cyvero", "resp :" + resp);
						break;
					}
				}
			};
		}
		
		
		if(device == null) {
			Log.e(TAG, "Created new Device in sync");
			device = new Device(context);
		}
		
		final  PackageManager pm = context.getPackageManager();
		final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
		// The running app's package name becomes the username on every sync.
		setUsername(pi.packageName);
		
		// Credentials are read only here, so a username or app key changed after the first sync
		// does not reach the Connection.
		if(connection == null) {
			connection = new Connection(handler);
			connection.setCredentials(new UsernamePasswordCredentials(username, appKey));
		}
		
		Log.v(TAG, "json: " + device.toJSON().toString());
		
		Log.v(TAG, "model name:" + device.hardware_name);
		// The device's udid names the resource: the base URL followed by /devices/, the udid and
		// .json.
		String url = String.format("%s/devices/%s.json", CyveRo.CyveRoBaseURL, device.udid );
		Log.v(TAG, "url is : " + url);

		connection.put(url, device.toJSON().toString());
	}

	public String getUsername() {
		return username;
	}

	public String getAppKey() {
		return appKey;
	}

	private void setUsername(String username) {
		this.username = username;
	}

	public CyveRo setAppKey(String appKey) {
		this.appKey = appKey;
		return this;
	}

	public void setSenderId(String senderId) {
		this.senderId = senderId;		
	}
	
	public String getSenderId() {
		return this.senderId;
	}

	public void setNotificationResponder(Class<? extends Activity> notificationResponder) {
		this.notificationResponder = notificationResponder;
	}

	public Class<? extends Activity> getNotificationResponder() {
		return this.notificationResponder;
	}
	
	protected void generateNotification(Context context, Bundle message, String appName) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		// The notification opens the responder activity if one is set,
		// otherwise the [package].intent.Launch action.
		
		for (String key : message.keySet()) {
			Log.d(CyveRo.TAG, "CP Notification Bundle:" + key + "->" + message.get(key) );
		}
		Intent notificationIntent = null;

		PackageManager pm = context.getPackageManager();
		
		Class<? extends Activity> responder = this.getNotificationResponder();
		// With no responder set, the intent uses the action formed from the package name plus
		// ".intent.Launch", for example com.pridevik.posewithpuss.intent.Launch. If the package
		// lookup fails, no intent is built and no notification is shown.
		if (responder == null) {
			try {
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				final String LAUNCH = pi.packageName + ".intent.Launch";
				notificationIntent = new Intent(LAUNCH);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			notificationIntent = new Intent(context, responder);
		}
		if (notificationIntent != null) {
			notificationIntent.putExtras(message);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
			// replaces its extras, so an older notification still on screen opens with the newest
			// message's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The notification text comes from the "alert" field of the Bundle extras.
			String notificationText = (String) message.get("alert");

			// Set the details of the notification like text, icon and intent to
			// launch
			Notification notification = new Notification(icon, appName, when);
			notification.setLatestEventInfo(context, appName, notificationText,
					contentIntent);

			// Set the Icon badge for the notification
			if (message.get("badge")!=null) {
				// badge must be a String holding a whole number, such as "3"; another type, or
				// text that does not parse, throws out of this method.
				String badge = (String) message.get("badge");
				notification.number = Integer.parseInt(badge);
			}
			// Sound Uri
			if (message.get("sound")!=null) {
				String soundUri = (String) message.get("sound");
				notification.sound = Uri.parse(soundUri);
			}

			// Makes it so that the notification is removed if clicked
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Read the notification ID from our shared preferences and get our
			// reference to the NotificationManager
			SharedPreferences settings = context
					.getSharedPreferences("CTP_PREFS", 0);
			// The ID defaults to 0 when the preference is absent; a notify with an ID already on
			// screen replaces that notification instead of adding one.
			int notificationID = settings.getInt("notificationID", 0);
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			nm.notify(notificationID, notification);
		}

	}
}
