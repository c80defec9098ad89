package ie.nordavex.extremepush.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.example.ExampleActivity;
import ie.nordavex.extremepush.example.ExampleApp;
import ie.nordavex.extremepush.google.XPFirebaseMessagingService;
import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.stubs.server.StandInServer;
import ie.nordavex.extremepush.util.BusProvider;

/**
 * Base of the SDK's Robolectric tests: a fresh SDK state, Firebase, WorkManager and stand-in
 * server for each test, and the SDK started as a host starts it (Builder.create(Application),
 * then the host's first activity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    private static Map<Field, Object> initialStatics;

    protected Application app;
    protected StandInServer server;
    protected ActivityController<ExampleActivity> activity;

    /**
     * The data the stand-in server is given (messages, locations, config); none by default.
     */
    protected JSONObject serverData() throws Exception {
        return new JSONObject();
    }

    @Before
    public void setUpSdk() throws Exception {
        resetStatics();
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        ExampleApp.initFirebase(app);
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, new Configuration.Builder().build()));
        server = new StandInServer(serverData()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected PushConnector.Builder builder() {
        return new PushConnector.Builder(ExampleApp.APP_KEY, ExampleApp.SENDER_ID).setServerUrl(server.url());
    }

    /**
     * Starts the SDK as the example host does and waits for the device's registration.
     */
    protected PushConnector start(PushConnector.Builder builder) throws Exception {
        builder.create(app);
        activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        await(XtremeRestClient.PATH_DEVICE_REGISTER, 1);
        return PushConnector.mPushConnector;
    }

    /**
     * The count-th request the server received on path (waits up to 10 s), after which the main
     * looper has run what the answers posted to it.
     */
    protected JSONObject await(String path, int count) throws Exception {
        JSONObject body = server.await(path, count, 10000);
        if (body == null) {
            throw new AssertionError("no request " + count + " on " + path + "; received " + server.received());
        }
        Thread.sleep(100);
        idle();
        return body;
    }

    /**
     * The first request on path whose body has key = value (waits as await does).
     */
    protected JSONObject awaitWith(String path, String key, String value) throws Exception {
        for (int n = 1; ; n++) {
            JSONObject body = await(path, n);
            if (value.equals(body.optString(key))) {
                return body;
            }
        }
    }

    /**
     * Runs the main looper until condition holds (for callbacks from OkHttp threads); fails after 10 s.
     */
    protected void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met; received " + server.received());
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers an FCM data message to the SDK's messaging service as the system does.
     */
    protected void receive(String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put(key, value);
        Robolectric.buildService(XPFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder(ExampleApp.SENDER_ID + "@fcm.googleapis.com").setData(data).build());
        idle();
    }

    /**
     * The first WebView in a view tree (an activity's or a dialog's decor view), or null.
     */
    protected static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = webView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Calls method of the page's JavaScript interface "Android" as the page does, then runs the
     * main looper.
     */
    protected void js(WebView w, String method, Object... args) throws Exception {
        Object bridge = shadowOf(w).getJavascriptInterface("Android");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        idle();
    }

    /**
     * Process death and a new process, once the host's activities are gone: the SDK's statics and
     * lifecycle callbacks are lost; preferences, files, WorkManager and the server stay.
     */
    protected void newProcess() throws Exception {
        app.unregisterActivityLifecycleCallbacks(PushConnector.mLifecycleListener);
        resetStatics();
    }

    /**
     * Puts every non-final static field of the SDK's classes back to its value at the first test,
     * and the contents of final static maps, and empties the event bus, so each test starts from a fresh process's state.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void resetStatics() throws Exception {
        // The previous SDK's request thread and calls would otherwise go on into this test.
        Object connectionManager = staticValue(ConnectionManager.class, "mInstance");
        if (connectionManager != null) {
            Field thread = ConnectionManager.class.getDeclaredField("mThread");
            thread.setAccessible(true);
            ((HandlerThread) thread.get(connectionManager)).quit();
        }
        OkHttpClient client = (OkHttpClient) staticValue(XtremeRestClient.class, "client");
        if (client != null) {
            client.dispatcher().cancelAll();
        }
        if (initialStatics == null) {
            initialStatics = new HashMap<>();
            collect(new File("target/classes/ie/nordavex/extremepush"), "ie.nordavex.extremepush");
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            if (!Modifier.isFinal(e.getKey().getModifiers())) {
                e.getKey().set(null, copy(e.getValue()));
            } else if (e.getValue() instanceof Map) { // a final store, e.g. the recorded sessions
                ((Map) e.getKey().get(null)).clear();
                ((Map) e.getKey().get(null)).putAll((Map) e.getValue());
            }
        }
        Field handlers = BusProvider.getBus().getClass().getSuperclass().getDeclaredField("handlersByType");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(BusProvider.getBus())).clear();
    }

    private static Object staticValue(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void collect(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.startsWith("R.") && !name.startsWith("R$")) {
                Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), true, SdkTest.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && (!Modifier.isFinal(m) || Map.class.isAssignableFrom(field.getType()))) {
                        field.setAccessible(true);
                        initialStatics.put(field, copy(field.get(null)));
                    }
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) throws Exception {
        if (value instanceof Collection) {
            return value.getClass().getConstructor(Collection.class).newInstance(value);
        }
        if (value instanceof Map) {
            return value.getClass().getConstructor(Map.class).newInstance(value);
        }
        return value;
    }
}
