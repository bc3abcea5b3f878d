/*
 * Collects device and app attributes once, at construction. CyveRo.sync later puts the token on it
 * and sends its JSON, using udid as the resource name. The constructor leaves token, alias,
 * created_at and updated_at unset.
 */
package com.cyvero;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

class Device extends ModelMapper {
	// attributes 
	public String udid;
	public String name;
	public String hardware_name;
	public String app_version;
	public String locale;
	public String time_zone;
	public String token;  
	public String os_name;
	public String os_version;
	public String hardware_version;
	public String alias;
	public Date created_at;
	public Date updated_at;

	public Device(Context context) {
		udid = getUdid(context);
		// name receives the constant that getAlias returns.
		name = getAlias(context);
		hardware_name = android.os.Build.MODEL;
		os_name = "Android";
		app_version = getAppVersion(context);
		locale = Locale.getDefault().getLanguage();
		os_version = android.os.Build.VERSION.RELEASE;
		hardware_version = android.os.Build.HARDWARE;
		time_zone = TimeZone.getDefault().getID();
	}
	
	public String getAlias(Context context) {
		return "udid";
	}
	
	
	public String getUdid(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		
		// Concatenating with "" turns a null result into the text "null", so hashCode below is
		// never called on null.
		String deviceId = "" + tm.getDeviceId();
		String simSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		Log.d(CyveRo.TAG, "deviceID: " + deviceId);
		Log.d(CyveRo.TAG, "simserialnum: " + simSerial);
		Log.d(CyveRo.TAG, "androidID: " + androidId);
		// The upper 64 bits come from the Android ID hash. The lower 64 bits hold the device ID
		// hash in their upper half and the SIM serial hash in their lower half, masked so that a
		// negative hash such as -1 does not sign-extend over the device ID bits.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)deviceId.hashCode() << 32) | (simSerial.hashCode() & 0xffffffffL));
		return deviceUuid.toString();
	}
	
	public String getAppVersion(Context context) {
	   String version = "";
	   try {
	       PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
	       version = pi.versionName;
	   } catch (PackageManager.NameNotFoundException e) {
	       e.printStackTrace();
	   }
	   // Empty string when the package lookup fails.
	   return version;
	}

}
