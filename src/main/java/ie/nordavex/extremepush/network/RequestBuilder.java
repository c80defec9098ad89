/*
 * Assembles the JSON bodies of location and beacon requests. buildIdentity starts each body, and
 * putLocation or putBeacon adds the event fields; XtremeRestClient reuses these for its REST
 * posts. The four public GCM builders only choose the type string and pass it to
 * buildLocationEntity or buildBeaconEntity. Those two follow the same order, identity first and
 * then event fields, and end in toData, which flattens the body into a string map.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request contents: the identity every request carries, the location and beacon fields, and the
 * FCM upstream payloads (data maps) for location and beacon events, which carry the same fields
 * as the REST requests as strings, plus "type".
 */
final class RequestBuilder {

    private RequestBuilder() {
    }

    /**
     * appkey, server device id (empty before registration) and device key.
     */
    static JSONObject buildIdentity(Context context) throws JSONException {
        return new JSONObject()
                .put("appkey", SharedPrefUtils.getAppKey(context))
                .put("id", SharedPrefUtils.getServerDeviceId(context))
                .put("key", SharedPrefUtils.getDeviceKey(context));
    }

    /**
     * The coordinates are left out when no location is known.
     */
    static void putLocation(JSONObject body, Context context, String locationId, Location location) throws JSONException {
        // In org.json, putting a null value removes the key, so a null locationId leaves
        // location_id out of the body instead of sending a JSON null.
        body.put("location_id", locationId);
        if (location != null) {
            body.put("latitude", location.getLatitude());
            body.put("longitude", location.getLongitude());
        }
        // Sent whether or not a location is known. The value is the country UUID that the
        // registration reply stored, when that reply carried one.
        body.put("country_uuid", SharedPrefUtils.getCountryUUID(context));
    }

    static void putBeacon(JSONObject body, BeaconData beacon, long timestamp) throws JSONException {
        body.put("uuid", beacon.getProximityUuid());
        body.put("major", beacon.getMajor());
        body.put("minor", beacon.getMinor());
        // The REST beacon calls send the caller's timestamp, while buildBeaconEntity stamps the
        // moment the payload is built with System.currentTimeMillis.
        body.put("timestamp", timestamp);
    }

    // The callers catch UnsupportedEncodingException and JSONException around these builders.

    public static Map<String, String> buildJsonEntityForGCMLocationHit(Context context, String locationId, Location location) throws JSONException, UnsupportedEncodingException {
        return buildLocationEntity(context, "locationHit", locationId, location);
    }

    public static Map<String, String> buildJsonEntityForGCMLocationExit(Context context, String locationId, Location location) throws JSONException, UnsupportedEncodingException {
        return buildLocationEntity(context, "locationExit", locationId, location);
    }

    public static Map<String, String> buildJsonEntityForGCMBeaconHit(Context context, BeaconData beacon) throws JSONException, UnsupportedEncodingException {
        return buildBeaconEntity(context, "iBeaconHit", beacon);
    }

    public static Map<String, String> buildJsonEntityForGCMBeaconExit(Context context, BeaconData beacon) throws JSONException, UnsupportedEncodingException {
        return buildBeaconEntity(context, "iBeaconExit", beacon);
    }

    private static Map<String, String> buildLocationEntity(Context context, String type, String locationId, Location location) throws JSONException {
        JSONObject body = buildIdentity(context);
        putLocation(body, context, locationId, location);
        return toData(type, body);
    }

    private static Map<String, String> buildBeaconEntity(Context context, String type, BeaconData beacon) throws JSONException {
        JSONObject body = buildIdentity(context);
        putBeacon(body, beacon, System.currentTimeMillis());
        return toData(type, body);
    }

    /**
     * Upstream data maps hold only strings, so getString converts every value; for example, a
     * latitude of 53.35 becomes "53.35" and a major of 7 becomes "7". "type" is put first and the
     * body keys follow, so a body key with that name would replace it; no key put in this class
     * has that name.
     */
    private static Map<String, String> toData(String type, JSONObject body) throws JSONException {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, body.getString(key));
        }
        return data;
    }
}
