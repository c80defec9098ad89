/*
 * Stores the install referrer from the broadcast in shared preferences and clears the previously
 * saved referrer, logging either the new value or that the intent was empty.
 */
package ie.nordavex.extremepush.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SavedConfiguration;
import ie.nordavex.extremepush.util.SharedPrefUtils;

public class ReferrerReceiver extends BroadcastReceiver {

  private static final String TAG = "ReferrerReceiver";

  public void onReceive(Context context, Intent intent) {
    try {
      // Reading the extras unparcels them; stop here if that fails
      Bundle extras = intent.getExtras();
      if (extras != null) {
          // containsKey forces the extras to unparcel; if that throws, the broadcast is dropped
          // without logging.
          extras.containsKey(null);
      }
    } catch (Exception e) {
        return;
    }

    String referrer = intent.getStringExtra("referrer");
    // A missing or zero-length extra only logs and leaves stored values unchanged.
    if (referrer == null || referrer.length() == 0){
      LogEventsUtils.sendLogTextMessage(TAG, "referral intent empty");
    } else {
      SharedPrefUtils.setReferrer(referrer, context);
      SavedConfiguration.setSavedReferrer(context, "");
      LogEventsUtils.sendLogTextMessage(TAG, "Setting referral string: " + referrer);
    }


  }
}
