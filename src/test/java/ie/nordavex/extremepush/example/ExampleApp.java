package ie.nordavex.extremepush.example;

import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.IOException;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.stubs.server.StandInServer;

/**
 * Example host application: the host's part of starting the SDK. It points the SDK at the
 * back-end stand-in, which it starts in-process (the real server can't be had).
 */
public class ExampleApp extends Application {
    public static StandInServer server;
    public static final String APP_KEY = "example-app-key";
    public static final String SENDER_ID = "123456789012";

    @Override
    public void onCreate() {
        super.onCreate();
        initFirebase(this);
        try {
            server = new StandInServer().start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new PushConnector.Builder(APP_KEY, SENDER_ID)
                .setServerUrl(server.url())
                .setEnableStartSession(true)
                .create(this);
    }

    /**
     * What the google-services plugin and its generated resources do in a real app.
     */
    public static void initFirebase(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:" + SENDER_ID + ":android:0123456789abcdef")
                    .setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
                    .setProjectId("example-project")
                    .setGcmSenderId(SENDER_ID)
                    .build());
        }
    }
}
