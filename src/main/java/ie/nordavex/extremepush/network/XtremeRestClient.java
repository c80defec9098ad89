/*
 * Sends every SDK request as an asynchronous JSON POST over one shared OkHttpClient. Each public
 * method passes a Body lambda with its own fields to post, which puts the stored server URL in
 * front of the path. send then starts from RequestBuilder.buildIdentity, lets the lambda add its
 * fields and enqueues the call with the caller's Callback. init builds the client, or getClient
 * builds it on the first request; both are synchronized on the class, so only one build runs at a
 * time. Errors raised before the call is enqueued become a -1 failure for an UnauthorizedHandler,
 * or an IllegalStateException for any other callback.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import ie.nordavex.extremepush.api.model.ImpressionItem;
import ie.nordavex.extremepush.api.model.TagItem;
import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.network.security.TrustManagerHandler;
import ie.nordavex.extremepush.network.security.XPushSocketFactory;
import ie.nordavex.extremepush.util.LibVersion;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.TimeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST client of the SDK server. Every request is a POST of a JSON body to
 * {@code SharedPrefUtils.getServerUrl(ctx) + PATH_*}, sent asynchronously; the given Callback
 * (an UnauthorizedHandler) gets the reply. Every body carries appkey, id (server device id) and
 * key (device key) besides its own fields.
 */
public final class XtremeRestClient {

    private static final String TAG = XtremeRestClient.class.getSimpleName();
    /**
     * Every body is sent with this content type, so the JSON text goes out UTF-8 encoded.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * post appends each path to the stored server URL; actionDeliveredCustomEndpoint is the one
     * method that sends to a full URL of its own instead.
     */
    public static final String PATH_DEVICE_REGISTER = "/device/register";
    public static final String PATH_DEVICE_UPDATE = "/device/update";
    public static final String PATH_DEVICE_CONFIG = "/device/config";
    public static final String PATH_DEVICE_STATISTICS = "/device/statistics";
    public static final String PATH_TAG = "/event/tag";
    public static final String PATH_TAGS = "/event/tags";
    public static final String PATH_IMPRESSION = "/event/impression";
    public static final String PATH_IMPRESSIONS = "/event/impressions";
    public static final String PATH_EVENT = "/event/hit";
    public static final String PATH_ACTION = "/action/hit";
    public static final String PATH_ACTION_DELIVERED = "/action/delivered";
    public static final String PATH_ACTION_REDEEM = "/action/redeem";
    public static final String PATH_PUSH_LIST = "/push/list";
    public static final String PATH_INBOX_HTML = "/inbox/html";
    public static final String PATH_INBOX_BADGE = "/inbox/badge";
    public static final String PATH_INBOX_LIST = "/inbox/list";
    public static final String PATH_INBOX_DELETE = "/inbox/delete";
    public static final String PATH_LOCATION_CHECK = "/location/check";
    public static final String PATH_LOCATION_HIT = "/location/hit";
    public static final String PATH_LOCATION_EXIT = "/location/exit";
    public static final String PATH_BEACON_HIT = "/beacon/hit";
    public static final String PATH_BEACON_EXIT = "/beacon/exit";
    public static final String PATH_USER_IMPORT = "/user/import";
    public static final String PATH_USER_UPDATE = "/user/update";
    public static final String PATH_INAPP_POLL = "/inapp/poll";

    /**
     * Shared by every request and replaced on each init; it is read and set under the class lock,
     * in init and in getClient.
     */
    private static OkHttpClient client;

    /**
     * Writes a request's own fields into its body.
     */
    private interface Body {
        /**
         * May throw any exception, for example a JSONException or a NullPointerException from a
         * null argument; send catches it before anything is enqueued.
         */
        void write(JSONObject body) throws Exception;
    }

    private XtremeRestClient() {
    }

    /**
     * Builds the client: the User-Agent interceptor, and for https the trust manager that checks
     * the chain and the expected public keys (none or null: no pinning), and the hostname check
     * unless it was switched off in the Builder.
     */
    public static synchronized void init(Context context, Set publicKeys) {
        Context appContext = context.getApplicationContext();
        try {
            String userAgent = SharedPrefUtils.getUserAgent(appContext);
            // An empty stored User-Agent falls back to the platform's http.agent property, and to
            // an empty string when that property is not set either.
            if (userAgent.isEmpty()) {
                userAgent = System.getProperty("http.agent", "");
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor(userAgent));
            X509TrustManager trustManager = TrustManagerHandler.getTrustManager(null, publicKeys);
            // When TrustManagerHandler returns null, the builder keeps OkHttp's default TLS setup.
            if (trustManager != null) {
                builder.sslSocketFactory(new XPushSocketFactory(trustManager), trustManager);
            }
            if (!SharedPrefUtils.getHostnameVerification(appContext)) {
                builder.hostnameVerifier((hostname, session) -> true);
            }
            client = builder.build();
        } catch (Exception e) {
            // A failed build leaves client as it was, which is null on the first attempt, so
            // getClient then throws and send reports the request as not sent.
            LogEventsUtils.sendLogErrorMessage(TAG, "Client init failed", e);
        }
    }

    public static void registerOnServer(Context context, Callback callback) {
        post(context, callback, PATH_DEVICE_REGISTER, body -> {
            body.put("token", SharedPrefUtils.getRegistrationId(context));
            body.put("push_sender_id", SharedPrefUtils.getSenderId(context));
            // The baseline that FingerPrintManager.saveDefaultValues stores once registered.
            body.put("name", Build.BRAND);
            body.put("device_id", Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID));
            body.put("device_os", Build.VERSION.RELEASE);
            body.put("carrier_name", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName());
            body.put("timezone", TimeUtils.getUtcTimeZone());
            body.put("bundle_version", getVersionName(context));
            body.put("lib_version", LibVersion.VER);
            body.put("language", Locale.getDefault().getLanguage());
        });
    }

    public static void hitDeviceUpdate(Context context, Callback callback, Map<String, String> changedFields) {
        post(context, callback, PATH_DEVICE_UPDATE, body -> {
            for (Map.Entry<String, String> field : changedFields.entrySet()) {
                // A null value is sent as JSON null, because org.json drops any key whose value is
                // Java null; this way the key still reaches the server.
                body.put(field.getKey(), field.getValue() != null ? field.getValue() : JSONObject.NULL);
            }
        });
    }

    public static void hitDeviceConfig(Context context, Callback callback) {
        // The lambda is empty, so the body holds only the identity fields.
        post(context, callback, PATH_DEVICE_CONFIG, body -> { });
    }

    public static void hitDevStatistics(Context context, Callback callback, Map<Long, String> timeLog) {
        post(context, callback, PATH_DEVICE_STATISTICS, body -> {
            JSONObject sessions = new JSONObject();
            for (Map.Entry<Long, String> session : timeLog.entrySet()) {
                // JSON object keys must be strings, so each Long key becomes its decimal text; for
                // example, 1500 becomes "1500".
                sessions.put(String.valueOf(session.getKey()), session.getValue());
            }
            body.put("sessions", sessions);
        });
    }

    public static void hitTag(Context context, Callback callback, String tag) {
        post(context, callback, PATH_TAG, body -> body.put("tag", tag));
    }

    public static void hitTagsBundle(Context context, Callback callback, List<TagItem> tags) {
        // toJsonArray converts the items in list order; an empty list sends an empty array.
        post(context, callback, PATH_TAGS, body -> body.put("tags", toJsonArray(tags)));
    }

    public static void hitImpression(Context context, Callback callback, String impression) {
        post(context, callback, PATH_IMPRESSION, body -> body.put("impression", impression));
    }

    public static void hitImpressionsBundle(Context context, Callback callback, List<ImpressionItem> impressions) {
        post(context, callback, PATH_IMPRESSIONS, body -> body.put("impressions", toJsonArray(impressions)));
    }

    public static void hitEvent(Context context, Callback callback, String eventType, String title, String value) {
        post(context, callback, PATH_EVENT, body -> {
            body.put("type", eventType);
            body.put("title", title);
            body.put("value", value);
        });
    }

    public static void hitEventMap(Context context, Callback callback, String eventType, String title, HashMap<String, String> value) {
        post(context, callback, PATH_EVENT, body -> {
            body.put("type", eventType);
            body.put("title", title);
            // The map is nested as a JSON object under value, whereas hitEvent sends value as a
            // plain string.
            body.put("value", new JSONObject(value));
        });
    }

    public static void hitAction(Context context, Callback callback, String actionId, String button, Integer click, Integer close, Integer open, JSONObject messageContext, boolean isInbox) {
        post(context, callback, PATH_ACTION, body -> {
            body.put("action_id", actionId);
            body.put("button", button);
            // Null Integers and a null messageContext leave those keys out, since org.json removes
            // a key that is put with null.
            body.put("click", click);
            body.put("close", close);
            body.put("open", open);
            body.put("context", messageContext);
            body.put("inbox", isInbox);
        });
    }

    public static void actionDelivered(Context context, Callback callback, String actionId, JSONObject messageContext) {
        post(context, callback, PATH_ACTION_DELIVERED, body -> {
            body.put("action_id", actionId);
            body.put("context", messageContext);
        });
    }

    /**
     * Goes to the delivery-receipt endpoint set with Builder.setDeliveryReceiptsEnabled, not to
     * the server URL.
     */
    public static void actionDeliveredCustomEndpoint(Context context, Callback callback, String actionId, String campaignId) {
        // No server URL is put in front here, so the stored endpoint must be a full URL. An empty
        // or malformed one fails in Request.Builder.url, and send's catch handles it.
        send(context, callback, SharedPrefUtils.getPushDeliveryReceiptsCustomEndpoint(context), body -> {
            body.put("action_id", actionId);
            body.put("campaign_id", campaignId);
        });
    }

    public static void actionRedeem(Context context, Callback callback, String actionId) {
        post(context, callback, PATH_ACTION_REDEEM, body -> body.put("action_id", actionId));
    }

    public static void hitPushList(Context context, Callback callback, String offset, String limit, String read) {
        post(context, callback, PATH_PUSH_LIST, body -> {
            body.put("offset", offset);
            body.put("limit", limit);
            body.put("read", read);
        });
    }

    public static void getInbox(Context context, Callback callback) {
        post(context, callback, PATH_INBOX_HTML, body -> { });
    }

    public static void getInboxBadge(Context context, Callback callback) {
        post(context, callback, PATH_INBOX_BADGE, body -> { });
    }

    public static void getInboxList(Context context, Callback callback, int offset, int limit) {
        post(context, callback, PATH_INBOX_LIST, body -> {
            body.put("offset", offset);
            body.put("limit", limit);
        });
    }

    public static void deleteInboxMessage(Context context, Callback callback, String actionId) {
        post(context, callback, PATH_INBOX_DELETE, body -> body.put("action_id", actionId));
    }

    public static void locationCheck(Context context, Callback callback, Location location) {
        post(context, callback, PATH_LOCATION_CHECK, body -> {
            // location must not be null; a null throws inside the lambda, and send reports the
            // request as not sent.
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
            body.put("accuracy", location.getAccuracy());
            body.put("timestamp", location.getTime());
        });
    }

    public static void locationHit(Context context, Callback callback, String locationId, Location location) {
        // Carries the same fields as the GCM locationHit payload, but posts them as typed JSON
        // values instead of strings.
        post(context, callback, PATH_LOCATION_HIT, body -> RequestBuilder.putLocation(body, context, locationId, location));
    }

    public static void locationExit(Context context, Callback callback, String locationId, Location location) {
        post(context, callback, PATH_LOCATION_EXIT, body -> RequestBuilder.putLocation(body, context, locationId, location));
    }

    public static void beaconHit(Context context, Callback callback, BeaconData beacon, long timestamp) {
        // The caller's timestamp is sent, not the time of the post.
        post(context, callback, PATH_BEACON_HIT, body -> RequestBuilder.putBeacon(body, beacon, timestamp));
    }

    public static void beaconExit(Context context, Callback callback, BeaconData beacon, long timestamp) {
        post(context, callback, PATH_BEACON_EXIT, body -> RequestBuilder.putBeacon(body, beacon, timestamp));
    }

    public static void importProfile(Context context, Callback callback, JSONObject profile) {
        post(context, callback, PATH_USER_IMPORT, body -> body.put("profile", profile));
    }

    public static void hitUpdateUser(Context context, Callback callback, JSONObject userData) {
        post(context, callback, PATH_USER_UPDATE, body -> body.put("user", userData));
    }

    public static void hitStartInappPoll(Context context, Callback callback) {
        post(context, callback, PATH_INAPP_POLL, body -> { });
    }

    private static void post(Context context, Callback callback, String path, Body own) {
        // The URL is joined by plain concatenation, so a stored server URL that ends in a slash
        // gives a doubled slash before the path.
        send(context, callback, SharedPrefUtils.getServerUrl(context) + path, own);
    }

    /**
     * Starts the request and returns at once. A request that cannot even be built (bad URL,
     * unusable body) is reported to an UnauthorizedHandler as a transport failure (-1), so its
     * handler runs; any other Callback cannot be given a Call, so the error goes back to the
     * caller.
     */
    private static void send(Context context, Callback callback, String url, Body own) {
        try {
            // Identity fields go in first, so a Body lambda that puts appkey, id or key would
            // overwrite them.
            JSONObject body = RequestBuilder.buildIdentity(context);
            own.write(body);
            Request request = new Request.Builder()
                    .url(url)
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            LogEventsUtils.sendLogTextMessage(TAG, "POST " + url);
            // getClient may build the client here or throw, and both happen before enqueue, so the
            // catch below sees either case. enqueue returns at once, and the callback gets the
            // reply on an OkHttp thread.
            getClient(context).newCall(request).enqueue(callback);
        } catch (Exception e) {
            LogEventsUtils.sendLogErrorMessage(TAG, "Request to " + url + " not sent", e);
            // The -1 failure runs onFailure on the caller's thread, not on an OkHttp thread.
            if (callback instanceof UnauthorizedHandler) {
                ((UnauthorizedHandler) callback).onFailure(-1, null, e);
            } else {
                throw new IllegalStateException("Request to " + url + " not sent", e);
            }
        }
    }

    /**
     * A request that comes before init gets a client built from the stored settings.
     */
    private static synchronized OkHttpClient getClient(Context context) {
        if (client == null) {
            // Uses the public keys stored in the settings, since no caller passes any here; init
            // re-enters the class lock that this method already holds.
            init(context, SharedPrefUtils.getPublicKeys(context));
        }
        // init logs its own errors and does not rethrow them, so this second check is what turns a
        // failed build into an exception for send.
        if (client == null) {
            throw new IllegalStateException("No HTTP client");
        }
        return client;
    }

    private static JSONArray toJsonArray(List<?> items) throws JSONException, IllegalAccessException {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            // Each item goes through BundleMemory.toJson; an IllegalAccessException from it passes
            // up to send's catch.
            array.put(BundleMemory.toJson(item));
        }
        return array;
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 21 gives "2.1 21"; a missing package
            // gives "none".
            return packageInfo.versionName + " " + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "none";
        }
    }
}
