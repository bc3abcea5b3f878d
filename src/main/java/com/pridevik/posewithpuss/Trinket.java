package com.pridevik.posewithpuss;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps which trinkets are unlocked in the app's shared preferences.
 */
public class Trinket {

	private static final String PREFS_NAME = "trinkets";

	public static boolean isTrinketUnlocked(String name, Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(name, false);
	}

	/**
	 * Returns true only when the trinket was still locked.
	 */
	public static boolean unlockTrinket(String name, Context context) {
		if (isTrinketUnlocked(name, context)) {
			return false;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putBoolean(name, true);
		return editor.commit();
	}
}
