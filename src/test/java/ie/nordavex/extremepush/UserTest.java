/*
 * Drives a started SDK through its user calls and checks what reaches the test server: device
 * updates for the user and external ids, tags for a temporary user, and the profile and user
 * records written by the import, update and subscription calls. Every call that takes an
 * XPCallbackHandler shares one callback that records each outcome in results, so a test waits on
 * the count of results before checking them and then reads the stored device back by the SDK's
 * server device id.
 */
package ie.nordavex.extremepush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ie.nordavex.extremepush.network.XtremeRestClient;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;
import ie.nordavex.extremepush.util.XPCallbackHandler;

/**
 * User identity and subscriptions.
 */
public class UserTest extends SdkTest {

    /** What the XPCallbackHandler got, as "ok <json>" / "failed <json>". */
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * One handler serves every call in a test, and each outcome is one entry in results. The list
     * is copy-on-write so the test thread can poll and iterate it while callbacks add to it.
     */
    private final XPCallbackHandler callback = new XPCallbackHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            results.add("ok " + response);
        }

        @Override
        public void onFailure(JSONObject response) {
            results.add("failed " + response);
        }
    };

    @Test
    public void userIdentityReachesTheProfileTagsAndUserEndpoints() throws Exception {
        PushConnector pc = start(builder());
        pc.setUser("user-1");
        awaitWith(XtremeRestClient.PATH_DEVICE_UPDATE, "user_id", "user-1");
        pc.setExternalId("ext-1");
        awaitWith(XtremeRestClient.PATH_DEVICE_UPDATE, "external_id", "ext-1");
        // The external id is also checked in the local device info, not only in the update
        // request.
        assertEquals("ext-1", pc.getDeviceInfo(app).get("external_id"));

        // A temporary user is no device field; tags carry it, marked as temporary.
        pc.setTempUser("temp-1");
        // The tag request is what carries the temporary user, so a tag is sent and its first entry
        // is checked.
        pc.hitTag("seen");
        JSONObject tag = await(XtremeRestClient.PATH_TAGS, 1).getJSONArray("tags").getJSONObject(0);
        assertEquals("temp-1", tag.getString("user_id"));
        assertEquals("1", tag.getString("user_tmp"));

        pc.importUser(new JSONObject().put("email", "a@example.com"), callback);
        pc.updateUser(app, new JSONObject().put("city", "Cork"), callback);
        await(XtremeRestClient.PATH_USER_UPDATE, 1);
        // Only the user-update path is awaited, so two recorded results are what show that both
        // calls have finished. Both must be ok, so their order does not matter.
        until(() -> results.size() == 2);
        assertTrue(results.toString(), results.get(0).startsWith("ok") && results.get(1).startsWith("ok"));
        JSONObject device = server.device(SharedPrefUtils.getServerDeviceId(app));
        // The import ends up in the device's profile object and the update in its user object.
        assertEquals("a@example.com", device.getJSONObject("profile").getString("email"));
        assertEquals("Cork", device.getJSONObject("user").getString("city"));
    }

    @Test
    public void subscriptionsReachTheProfileAndTheUserRecord() throws Exception {
        PushConnector pc = start(builder());
        pc.setSubscription(false);
        // The false passed to setSubscription goes out as the string "0", and getSubscription
        // returns that same string.
        awaitWith(XtremeRestClient.PATH_DEVICE_UPDATE, "subscription", "0");
        assertEquals("0", pc.getSubscription(app));

        pc.updatePushSubscription(app, false, callback);
        pc.updateEmailSubscription(app, true, callback);
        pc.updateSmsSubscription(app, true, callback);
        pc.updatePushSubscriptionPreferences(app, new JSONObject().put("news", true), callback);
        pc.updateEmailSubscriptionPreferences(app, new JSONObject().put("offers", false), callback);
        pc.updateSmsSubscriptionPreferences(app, new JSONObject().put("alerts", true), callback);
        // Six calls give six callbacks, and each must be ok before the user record is read.
        until(() -> results.size() == 6);
        for (String result : results) {
            assertTrue(result, result.startsWith("ok"));
        }
        JSONObject user = server.device(SharedPrefUtils.getServerDeviceId(app)).getJSONObject("user");
        // The channel flags are stored as the integers 0 and 1, while the preference objects keep
        // their booleans as sent.
        assertEquals(0, user.getInt("push_subscription"));
        assertEquals(1, user.getInt("email_subscription"));
        assertEquals(1, user.getInt("sms_subscription"));
        assertTrue(user.getJSONObject("push_subscription_preferences").getBoolean("news"));
        assertEquals(false, user.getJSONObject("email_subscription_preferences").getBoolean("offers"));
        assertTrue(user.getJSONObject("sms_subscription_preferences").getBoolean("alerts"));
    }
}
