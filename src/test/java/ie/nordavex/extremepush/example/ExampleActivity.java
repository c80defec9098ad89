package ie.nordavex.extremepush.example;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import ie.nordavex.extremepush.PushConnector;

/**
 * Example host activity. The SDK follows the activity lifecycle by itself; the host forwards what
 * the lifecycle callbacks do not carry: activity results, new intents and the options menu with
 * the inbox button.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (PushConnector.mPushConnector != null) {
            PushConnector.mPushConnector.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (PushConnector.mPushConnector != null) {
            PushConnector.mPushConnector.onNewIntent(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PushConnector.mPushConnector != null) {
            PushConnector.mPushConnector.inflateInboxMenuItem(menu, this);
        }
        return true;
    }
}
