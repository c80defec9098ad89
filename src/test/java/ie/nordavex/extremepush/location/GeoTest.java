package ie.nordavex.extremepush.location;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ie.nordavex.extremepush.example.ExampleApp;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * Geo-fences: a location from the fused provider leads to a location check, the answered
 * locations become proximity alerts, and their enter/exit intents are reported.
 */
@Config(shadows = GeoTest.ProximityAlerts.class)
public class GeoTest extends SdkTest {

    /** Robolectric's LocationManager shadow lacks proximity alerts; this one keeps them. */
    @Implements(LocationManager.class)
    public static class ProximityAlerts extends ShadowLocationManager {
        /**
         * Static, because Robolectric makes the shadow instances; insertion order keeps the first
         * alert first, and grantLocation clears the map before each test.
         */
        static final Map<PendingIntent, double[]> alerts = new LinkedHashMap<>();

        @Implementation
        protected void addProximityAlert(double lat, double lon, float radius, long expiration, PendingIntent intent) {
            // Stores latitude, longitude and radius; the expiration is ignored, and adding an
            // equal PendingIntent again replaces its entry.
            alerts.put(intent, new double[]{lat, lon, radius});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
        }
    }

    @Override
    protected JSONObject serverData() throws Exception {
        // The check answer holds a single location "loc-1" at 53.35, -6.26 and one message shown
        // on location_hit:loc-1, so entering it posts "Welcome".
        return new JSONObject().put("locations", new JSONArray().put(location("loc-1", 53.35, -6.26)))
                .put("messages", new JSONArray().put(new JSONObject().put("id", "101").put("title", "Welcome")
                        .put("alert", "You are near the shop").put("show", new JSONArray().put("location_hit:loc-1"))));
    }

    @Before
    public void grantLocation() {
        ProximityAlerts.alerts.clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static JSONObject location(String id, double lat, double lon) throws Exception {
        // Every location gets radius 200, and its id doubles as its title.
        return new JSONObject().put("id", id).put("latitude", lat).put("longitude", lon).put("radius", 200).put("title", id);
    }

    private static Location at(double lat, double lon, long minutes) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Location times count from a fixed base in whole minutes of 60000 ms, so the timeout test
        // can compare the check timestamps exactly.
        l.setTime(1700000000000L + minutes * 60000);
        return l;
    }

    /** What the system sends when the device crosses the alert's border. */
    private void cross(PendingIntent alert, boolean entering) {
        // Copies the alert's saved intent and adds the entering flag, then hands it straight to
        // the receiver as the system would.
        new LocationsCheckGeofence().onReceive(app, new Intent(shadowOf(alert).getSavedIntent())
                .putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
    }

    private Intent awaitUpstream() throws Exception {
        // Polls the recorded broadcasts every 100 ms for about ten seconds for the upstream send
        // action, then fails.
        for (int i = 0; i < 100; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.google.android.gcm.intent.SEND".equals(intent.getAction())) return intent;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no upstream message");
    }

    @Test
    public void locationUpdateArmsTheServersLocationsAndEnterExitAreReported() throws Exception {
        start(builder().setEnableGeo(true));
        Location here = at(53.35, -6.26, 0);
        // Feeds the same fix to the LocationManager shadow as well as to the fused-provider result
        // below.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        // Where the fused provider's PendingIntent delivers an update.
        new LocationsCheckGeofence().onReceive(app, new Intent(app, LocationsCheckGeofence.class).putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(here))));
        // The device's location goes out in a location check; the server answer then arms the
        // alerts.
        JSONObject check = await(PATH_LOCATION_CHECK, 1);
        assertEquals(53.35, check.getDouble("latitude"), 1e-9);
        // Arming happens after the answer comes back on another thread, so the test waits before
        // counting alerts.
        Thread.sleep(300);
        assertEquals(1, ProximityAlerts.alerts.size());
        PendingIntent alert = ProximityAlerts.alerts.keySet().iterator().next();
        // The alert must be mutable, since the system adds KEY_PROXIMITY_ENTERING to it.
        assertFalse(shadowOf(alert).isImmutable()); // the system adds KEY_PROXIMITY_ENTERING
        // The stored alert uses the server's coordinates and its radius of 200.
        assertArrayEquals(new double[]{53.35, -6.26, 200}, ProximityAlerts.alerts.get(alert), 1e-9);

        cross(alert, true);
        // The hit names the location and carries its coordinates.
        JSONObject hit = await(PATH_LOCATION_HIT, 1);
        assertEquals("loc-1", hit.getString("location_id"));
        assertEquals(-6.26, hit.getDouble("longitude"), 1e-9);
        Thread.sleep(300);
        // The hit leads to the message shown on location_hit:loc-1, which posts the "Welcome"
        // notification.
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Welcome", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        cross(alert, false);
        assertEquals("loc-1", await(PATH_LOCATION_EXIT, 1).getString("location_id"));
    }

    @Test
    public void hitsGoUpstreamWithDefaultGeoXmppOrWhenTheServerIsUnreachable() throws Exception {
        start(builder().setEnableGeo(true).setDefaultGeoXMPP(true));
        cross(LocationsCheckGeofence.getProximityIntent(app, "loc-1"), true);
        Intent upstream = awaitUpstream();
        assertEquals("locationHit", upstream.getStringExtra("type"));
        assertEquals("loc-1", upstream.getStringExtra("location_id"));
        assertEquals(ExampleApp.SENDER_ID + "@fcm.googleapis.com", upstream.getStringExtra("google.to"));
        assertTrue(server.requests(PATH_LOCATION_HIT).isEmpty());

        // Without it, a failed request is re-sent upstream.
        SharedPrefUtils.setDefaultGeoXMPP(false, app);
        shadowOf(app).clearBroadcastIntents();
        server.stop();
        cross(LocationsCheckGeofence.getProximityIntent(app, "loc-1"), false);
        upstream = awaitUpstream();
        assertEquals("locationExit", upstream.getStringExtra("type"));
        assertEquals("loc-1", upstream.getStringExtra("location_id"));
    }

    @Test
    public void locationIsCheckedAgainOnlyAfterMovingTheDistanceOrAfterTheTimeout() throws Exception {
        start(builder().setEnableGeo(true));
        LocationsCheckGeofence geo = LocationsCheckGeofence.getInstance();
        // Trace: minute 0 is the first fix; 0.0009 degrees of latitude is about 100 m after 1
        // minute; 0.005 degrees is about 560 m; 18 minutes later is still too soon; 31 minutes
        // after the last check is late enough.
        geo.onLocationChanged(app, at(53.35, -6.26, 0));       // first fix: checked
        geo.onLocationChanged(app, at(53.3509, -6.26, 1));     // ~100 m, 1 min: not checked
        geo.onLocationChanged(app, at(53.355, -6.26, 2));      // ~560 m from the checked one: checked
        geo.onLocationChanged(app, at(53.355, -6.26, 20));     // 18 min: not checked
        geo.onLocationChanged(app, at(53.355, -6.26, 33));     // 31 min after the check: checked
        await(PATH_LOCATION_CHECK, 3);
        Thread.sleep(300);
        long[] times = new long[3];
        for (int i = 0; i < 3; i++) times[i] = server.requests(PATH_LOCATION_CHECK).get(i).getLong("timestamp");
        Arrays.sort(times); // the checks are sent side by side and may arrive in any order
        // Only the time part of at matters here: the timestamps must be those of the fixes at
        // minutes 0, 2 and 33.
        assertArrayEquals(new long[]{at(0, 0, 0).getTime(), at(0, 0, 2).getTime(), at(0, 0, 33).getTime()}, times);
        // No fourth check arrives while the test waits.
        assertEquals(3, server.requests(PATH_LOCATION_CHECK).size());
    }

    @Test
    public void pushedLocationsReplaceTheAlertsAndAPushWithoutLocationsKeepsThem() throws Exception {
        start(builder().setEnableGeo(true));
        // Two pushed locations arm two alerts.
        push(new JSONObject().put("xpush", 1).put("locations", new JSONArray().put(location("a", 1, 1)).put(location("b", 2, 2))));
        assertEquals(2, ProximityAlerts.alerts.size());
        push(new JSONObject().put("xpush", 1).put("locations", new JSONArray().put(location("c", 3, 3))));
        // A new list replaces the old alerts rather than adding to them: only "c", at latitude 3,
        // stays armed.
        assertEquals(1, ProximityAlerts.alerts.size());
        assertEquals(3, ProximityAlerts.alerts.values().iterator().next()[0], 0);
        // A push without a "locations" key leaves the alerts as they are.
        push(new JSONObject().put("xpush", 1).put("ibeacon_uuids", new JSONArray()));
        assertEquals(1, ProximityAlerts.alerts.size());
    }

    private void push(JSONObject message) {
        receive("message", message.toString());
    }
}
