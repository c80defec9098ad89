/*
 * Shows one alert dialog from onCreate and keeps the activity open only while the user is in the
 * system location settings. Any way out of the dialog other than the settings button just finishes
 * the activity, and PushConnector is then not told.
 */
package ie.nordavex.extremepush.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.R;

/**
 * Started by PushConnector when location is wanted but both location providers are off. Asks the
 * user to turn location on and opens the location settings for result
 * (START_LOCATION_ACTIVITY_CODE); the result goes to PushConnector.onActivityResult, which checks
 * the providers again.
 */
public class LocationDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.xpush_location_dialog_title)
                .setMessage(R.string.xpush_location_dialog_message)
                .setPositiveButton(R.string.xpush_location_dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button's click also dismisses the dialog without calling onCancel,
                        // so the activity stays open with no dialog until the settings screen
                        // returns here.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                PushConnector.START_LOCATION_ACTIVITY_CODE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishing here ends the flow with no result, so
                        // PushConnector.onActivityResult is not called on this path.
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Handles the back key; without this finish, the activity would stay open
                        // with no dialog shown.
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish only schedules the close, so the lines below still run. When
        // PushConnector.mPushConnector is null, the result is dropped.
        finish();
        if (PushConnector.mPushConnector != null) {
            PushConnector.mPushConnector.onActivityResult(requestCode, resultCode, data);
        }
    }
}
