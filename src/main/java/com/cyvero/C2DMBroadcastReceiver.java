/*
 * Takes each push broadcast delivered to the app, logs it, passes the intent to
 * C2DMBaseReceiver.runIntentInService for handling, and answers the broadcast with RESULT_OK and
 * no data.
 */
package com.cyvero;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2DMBroadcastReceiver extends BroadcastReceiver
{

  @Override
  public final void onReceive(Context context, Intent intent)
  {
	Log.w(CyveRo.TAG, "onReceive() in C2DMBroadcastReceiver");
    C2DMBaseReceiver.runIntentInService(context, intent);
    setResult(Activity.RESULT_OK, null /* data */, null /* extra */);
  }
}
