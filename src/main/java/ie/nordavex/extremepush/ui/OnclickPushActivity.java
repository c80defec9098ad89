package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ie.nordavex.extremepush.NotificationOnClickHandler;

/**
 * Target of the notification's content, action-button and carousel PendingIntents (UrlUtils).
 * It hands its intent to NotificationOnClickHandler, starts the activity that returns, if any,
 * and finishes at once. Finishing inside onCreate means onStart/onResume never run, so
 * PushConnector does not process this intent a second time.
 */
public class OnclickPushActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent next = new NotificationOnClickHandler().handleNotificationClick(this, getIntent());
        if (next != null) {
            // This activity runs in its own task (taskAffinity ""), so the app's activity is
            // started into the app's task, not into this one.
            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(next);
        }
        finish();
    }
}
