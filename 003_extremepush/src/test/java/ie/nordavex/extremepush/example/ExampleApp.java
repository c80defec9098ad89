package ie.nordavex.extremepush.example;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import ie.nordavex.extremepush.PushConnector;

/**
 * Example host application: the host's part of starting the SDK. The server URL is the local
 * stand-in server's, which the runner starts and hands over in the system property
 * {@link #SERVER_URL_PROPERTY} before the application is created.
 */
public class ExampleApp extends Application {
    public static final String SERVER_URL_PROPERTY = "xpush.example.serverUrl";
    public static final String APP_KEY = "example-app-key";
    public static final String SENDER_ID = "123456789012";

    @Override
    public void onCreate() {
        super.onCreate();
        // What the google-services plugin and its generated resources do in a real app.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId("1:" + SENDER_ID + ":android:0123456789abcdef")
                    .setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
                    .setProjectId("example-project")
                    .setGcmSenderId(SENDER_ID)
                    .build());
        }
        new PushConnector.Builder(APP_KEY, SENDER_ID)
                .setServerUrl(System.getProperty(SERVER_URL_PROPERTY))
                .setEnableStartSession(true)
                .create(this);
    }
}
