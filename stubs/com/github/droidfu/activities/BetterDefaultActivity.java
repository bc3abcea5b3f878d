package com.github.droidfu.activities;

import android.app.Activity;

/**
 * Stand-in for droid-fu's BetterDefaultActivity, which no package registry serves. The app's
 * activities use nothing of it beyond android.app.Activity.
 */
public class BetterDefaultActivity extends Activity {
}
