/*
 * Turns server response bodies, given as JSON strings, into model objects or single values. Every
 * parser builds an org.json JSONObject from the string and catches parse errors itself. Instead of
 * throwing, it logs and returns null, an empty string, a partial list or a fallback code.
 * parsePushMessage is the shared message parser: parseInboxMessageListItem and
 * parseResponseMessage turn nested objects back into text and pass them through it. Several
 * parsers also have side effects: they write to shared preferences (country UUID, inbox URL, inbox
 * invalidation interval), queue the next in-app poll, or hand location payloads to
 * LocationsResponseHandler.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.text.TextUtils;

import ie.nordavex.extremepush.api.model.EventItem;
import ie.nordavex.extremepush.api.model.InboxMessageListItem;
import ie.nordavex.extremepush.api.model.LocationItem;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.PushmessageListItem;
import ie.nordavex.extremepush.api.model.ResponseMessage;
import ie.nordavex.extremepush.util.InAppPollStateManager;
import ie.nordavex.extremepush.util.LogEventsUtils;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

  private static final String TAG = ResponseParser.class.getSimpleName();

  /**
   * Sentinel returned by parseCode when the body cannot be parsed at all. UnauthorizedHandler
   * forwards it to its handler, and UnauthorizedHandlerLocation uses it as the trigger to resend
   * an event through FCMSender.
   */
  protected final static int GCMErrorCode = -14;

  /**
   * Returns "id" only when "code" is 200. Any other code, a missing field or a body that is not
   * JSON gives null, so a null result cannot tell a rejected request from a malformed one.
   */
  public static String parseRegId(String response) {
    String regId;
    try {
      JSONObject responseJson = new JSONObject(response);
      int code = responseJson.getInt("code");
      if (code != 200) {
        return null;
      }
      regId = responseJson.getString("id");
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
    return regId;
  }

  /**
   * Same pattern as parseRegId, but it reads "country_uuid".
   */
  public static String parseCountryUuid(String response) {
    String countryUuid;
    try {
      JSONObject responseJson = new JSONObject(response);
      int code = responseJson.getInt("code");
      if (code != 200) {
        return null;
      }
      countryUuid = responseJson.getString("country_uuid");
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
    return countryUuid;
  }

  /**
   * Upper-cases each UUID and stores it in a TreeSet ordered by the default-locale Collator. For
   * example, ["ab12", "AB12"] collapses to the single entry "AB12". This catch takes any
   * Exception, so a missing "ibeacon_uuids" array gives null rather than an empty set.
   */
  public static TreeSet<String> parseIBeaconUuids(String response) {
    TreeSet<String> beaconUUIDs;
    try {
      JSONObject responseJson = new JSONObject(response);
      JSONArray beaconsArray = responseJson.getJSONArray("ibeacon_uuids");
      int length = beaconsArray.length();
      beaconUUIDs = new TreeSet<>(Collator.getInstance());
      for (int i = 0; i < length; i++) {
        beaconUUIDs.add(beaconsArray.getString(i).toUpperCase());
      }
    } catch (Exception e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
    return beaconUUIDs;
  }

  /**
   * Reads every top-level key. Known keys fill Message fields, and any other key is stored as a
   * string in the data map. The message is returned only when the payload has "xpush" or
   * isResponse is true; otherwise the result is null, even though the location side effect below
   * has already run.
   */
  public static Message parsePushMessage(String push, WeakReference<Context> contextHolder, boolean isResponse) {
    Message message = new Message();
    LogEventsUtils.sendLogTextMessage(TAG, "Catch message: " + push);

    JSONObject messageObj;
    Map<String, String> payLoadMap = new HashMap<>();
    boolean isXPushMessage = false;
    try {
      messageObj = new JSONObject(push);
      // An "xpush" payload that also carries locations or beacon UUIDs is handed whole to
      // LocationsResponseHandler as a status-200 success, before any message fields are read.
      if (messageObj.has("xpush")) {
        if(messageObj.has("locations") || messageObj.has("ibeacon_uuids")){
          new LocationsResponseHandler(contextHolder.get()).onSuccess(200, push);
        }
      }

      // Both "url" and "um" can set message.url, and both "inapp" and "um" can set message.inapp.
      // Whichever key the iterator yields last wins.
      for (Iterator<?> iter = messageObj.keys(); iter.hasNext(); ) {
        String key = (String) iter.next();
        switch (key) {
          case "id":
            message.id = messageObj.getString("id");
            break;
          case "title":
            message.title = messageObj.getString("title");
            break;
          case "alert":
            message.text = messageObj.getString("alert");
            break;
          case "badge":
            message.badge = messageObj.getString("badge");
            break;
          case "actions":
            // The value is read as a string and split into objects by getJsonArray's brace
            // matching, so each top-level {...} in it becomes one action.
            message.addActions(getJsonArray(messageObj.getString("actions")));
            break;
          case "um":
            // "um" chooses how "u" is used. With "um" equal to "inapp", "u" becomes the in-app URL
            // with every "_id_" replaced by the server device id. Any other "um" makes "u" the
            // plain URL, and with no "u" nothing is set.
            if (messageObj.get("um").equals("inapp") && messageObj.has("u")) {
              message.inapp = messageObj.getString("u").replaceAll("_id_", SharedPrefUtils.getServerDeviceId(contextHolder.get()));
            } else if (messageObj.has("u")) {
              message.url = messageObj.getString("u");
            }
            break;
          case "u":
            // handled together with "um"
            break;
          case "sound":
            message.sound = messageObj.getString("sound");
            break;
          case "url":
            message.url = messageObj.getString("url");
            break;
          case "inapp":
            message.inapp = messageObj.getString("inapp").replaceAll("_id_", SharedPrefUtils.getServerDeviceId(contextHolder.get()));
            break;
          case "deeplink":
            message.deeplink = messageObj.getString("deeplink");
            break;
          case "icon":
            message.icon = messageObj.getString("icon");
            break;
          case "picture":
            message.picture = messageObj.getString("picture");
            break;
          case "cid":
            message.campaignId = messageObj.getString("cid");
            break;
          // "xpush" only flags the payload as deliverable and is not copied into the data map.
          case "xpush":
            isXPushMessage = true;
            break;
          default:
            // getString also accepts numbers, booleans and nested values and stores their text
            // form, so the data map holds only strings.
            String value = messageObj.getString(key);
            payLoadMap.put(key, value);
            break;
        }
      }
      // The data map is assigned only after every key has been read. A parse error part-way
      // through discards the whole message and returns null.
      message.data = payLoadMap;
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
    if (isXPushMessage || isResponse) {
      return message;
    }
    return null;
  }


  /**
   * Scans the text for balanced braces and turns each top-level {...} span into a JSONObject.
   * Characters outside braces, such as commas and square brackets, are ignored. A span that fails
   * to parse is skipped, and the scan carries on.
   */
  public static JSONArray getJsonArray(String s) {
    JSONArray jArray = new JSONArray();
    int start = 0;
    int left = 0;
    int right = 0;

    // Trace for [{"a":{"b":1}},{"c":2}]: the first '{' sets start=1 and left=1, and the nested '{'
    // makes left=2. Two '}' raise right to 2, which equals left, so {"a":{"b":1}} is parsed and
    // the counters reset. {"c":2} follows the same way.
    for (int i = 0; i < s.length(); i++) {
      if (s.substring(i, i + 1).equalsIgnoreCase("{")) {
        if (left == 0) {
          start = i;
        }
        left++;
      }
      // A '}' is counted only when another character follows it. The final object is therefore
      // emitted only if something such as the closing ']' comes after it.
      if (i + 1 < s.length()) {
        if (s.substring(i, i + 1).equals("}")) {
          right++;

          if (right == left) {

            try {
              JSONObject jObj = new JSONObject(s.substring(start, i + 1));
              jArray.put(jObj);
            } catch (JSONException e) {
              e.printStackTrace();
            }

            start = i;
            left = 0;
            right = 0;
          }
        }
      }
    }
    return jArray;
  }

  /**
   * Latitude, longitude and radius are required for each entry, while id and title default to
   * empty strings. On any parse error the items built so far are returned, so the result is never
   * null. For example, if entry 2 has no radius, the list holds entries 0 and 1 and the country
   * UUID is not saved.
   */
  public static ArrayList<LocationItem> parseLocations(String locations, Context context) {
    ArrayList<LocationItem> locationsItems = new ArrayList<>();
    try {
      JSONObject jsonObject = new JSONObject(locations.trim());
      JSONArray locationsArray = jsonObject.getJSONArray("locations");
      int length = locationsArray.length();

      for (int i = 0; i < length; i++) {
        JSONObject itemObj = locationsArray.getJSONObject(i);
        LocationItem item = new LocationItem();
        item.id = itemObj.optString("id", "");
        item.latitude = itemObj.getDouble("latitude");
        item.longitude = itemObj.getDouble("longitude");
        item.radius = (float) itemObj.getDouble("radius");
        item.title = itemObj.optString("title");
        locationsItems.add(item);
      }

      // Reached only once every location has parsed. An absent or empty "country_uuid" leaves the
      // stored value untouched.
      String countryUUID = jsonObject.optString("country_uuid", "");
      if (!countryUUID.isEmpty()) {
        SharedPrefUtils.setCountryUUID(countryUUID, context);
      }
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return locationsItems;
    }
    return locationsItems;
  }

  /**
   * Builds an EventItem from "code" and the "result" array. pushmessageList is assigned only after
   * every entry parses, so one bad entry leaves the list unassigned while code may already be set.
   */
  public static EventItem parseEvent(String events) {
    ArrayList<PushmessageListItem> pushmessageList = new ArrayList<>();
    EventItem response = new EventItem();

    try {
      JSONObject jsonObject = new JSONObject(events);
			LogEventsUtils.sendLogTextMessage(TAG, jsonObject.toString());
      response.code = jsonObject.getInt("code");
      JSONArray resultArray = jsonObject.getJSONArray("result");
      int length = resultArray.length();
      for (int i = 0; i < length; i++) {
        JSONObject resultObject = resultArray.getJSONObject(i);
        PushmessageListItem pushmessageListItem = new PushmessageListItem();

        pushmessageListItem.id = resultObject.getInt("id");
        pushmessageListItem.createTimestamp = resultObject.getString("create_time");

        JSONObject messageJsonObject = resultObject.getJSONObject("message");
        Message message = new Message();
        Iterator<?> keys = messageJsonObject.keys();
        // Unlike parsePushMessage, absent fields here become empty strings rather than staying
        // unset.
        message.id = messageJsonObject.optString("id", "");
        message.badge = messageJsonObject.optString("badge", "");
        message.icon = messageJsonObject.optString("icon", "");
        message.title = messageJsonObject.optString("title", "");
        message.type = messageJsonObject.optString("type", "");
        message.campaignId = messageJsonObject.optString("cid", "");
        message.picture = messageJsonObject.optString("picture", "");
        message.type = messageJsonObject.optString("type", "");
        message.sound = messageJsonObject.optString("sound", "");
        message.url = messageJsonObject.optString("url", "");
        message.inapp = messageJsonObject.optString("inapp", "");
        message.deeplink = messageJsonObject.optString("deeplink", "");
        message.text = messageJsonObject.optString("alert", "");
        // every message key is also kept in the data map
        while (keys.hasNext()) {
          String key = (String) keys.next();
          message.data.put(key, messageJsonObject.getString(key));
        }

        // metadata carries the raw create_time and the raw "read" text, alongside the typed fields
        // on the list item.
        message.metadata = new HashMap<>();
				if (pushmessageListItem.createTimestamp != null) {
					message.metadata.put("create_time", pushmessageListItem.createTimestamp);
				}
        message.metadata.put("read", resultObject.getString("read"));
        pushmessageListItem.message = message;

        pushmessageListItem.messageId = resultObject.getInt("message_id");
        pushmessageListItem.locationId = resultObject.getString("location_id");
        pushmessageListItem.tag = resultObject.optString("tags", "");

        // Only the exact text "1" counts as read. A numeric 1 is read back as "1" and matches, but
        // "true" or "0" gives false.
        pushmessageListItem.read = "1".equals(resultObject.getString("read"));

        pushmessageList.add(pushmessageListItem);
      }
      response.pushmessageList = pushmessageList;
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return response;
    }
    return response;
  }

  /**
   * A body that is not JSON gives null, and a missing "result" array gives an empty list. Entries
   * that parseInboxMessageListItem rejects are left out. isResponse is passed as true, so entries
   * are not dropped for lacking "xpush".
   */
  public static ArrayList<InboxMessageListItem> parseInboxMessageList(String responseString, WeakReference<Context> contextHolder) {
    try {
      JSONObject jsonObject = new JSONObject(responseString);
			LogEventsUtils.sendLogTextMessage(TAG, jsonObject.toString());
      ArrayList<InboxMessageListItem> inboxMessages = new ArrayList<>();
      JSONArray resultArray = jsonObject.optJSONArray("result");
      if (resultArray != null) {
        int length = resultArray.length();
        for (int i = 0; i < length; i++) {
          JSONObject resultObject = resultArray.getJSONObject(i);
          InboxMessageListItem inboxMessage = parseInboxMessageListItem(resultObject, contextHolder, true);
          if (inboxMessage != null) {
            inboxMessages.add(inboxMessage);
          }
        }
      }
      return inboxMessages;
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
  }

  /**
   * Returns null when the message itself does not parse or on a JSONException, e.g. when message.style, id, opened, clicked, create_time,
   * expiration_time, delivered or style.type is missing.
   */
  public static InboxMessageListItem parseInboxMessageListItem(JSONObject inbox, WeakReference<Context> contextHolder, boolean isResponse) {
    // The style map keeps only "bg" and "title_bg". opened, clicked and delivered count as true
    // only when they equal 1. A create_time or expiration_time given as the text "null" becomes a
    // null timestamp rather than being parsed.
    try {
      InboxMessageListItem inboxMessage = new InboxMessageListItem();
      HashMap<String, String> style = new HashMap<>();
      JSONObject mStyle = inbox.getJSONObject("message").getJSONObject("style");

      if (mStyle.has("bg"))
        style.put("bg", mStyle.getString("bg"));
      if (mStyle.has("title_bg"))
        style.put("title_bg", mStyle.getString("title_bg"));

      inboxMessage.identifier = inbox.getInt("id");
      inboxMessage.isOpened = inbox.getInt("opened") == 1;
      inboxMessage.isClicked = inbox.getInt("clicked") == 1;
      if (inbox.getString("create_time") != null && !inbox.getString("create_time").equals("null"))
        inboxMessage.createTimestamp = Long.parseLong(inbox.getString("create_time"));
      else inboxMessage.createTimestamp = null;
      if (inbox.getString("expiration_time") != null && !inbox.getString("expiration_time").equals("null"))
        inboxMessage.expirationTimestamp = Long.parseLong(inbox.getString("expiration_time"));
      else inboxMessage.expirationTimestamp = null;
      if (inbox.getString("delivered") != null && !inbox.getString("delivered").equals("null"))
        inboxMessage.isDelivered = inbox.getInt("delivered") == 1;
      else inboxMessage.isDelivered = false;
      // The nested message is turned back into text and run through parsePushMessage. If
      // isResponse is false and the message lacks "xpush", that call returns null and the next
      // line throws a NullPointerException, which this catch turns into a null item.
      inboxMessage.message = ResponseParser.parsePushMessage(inbox.getJSONObject("message").toString(), contextHolder, isResponse);
      inboxMessage.message.type = "inbox";
      // isCard is true only when style.type is 1. A missing type ends in the catch, so the whole
      // item becomes null.
      inboxMessage.isCard = mStyle.getInt("type") == 1;
      inboxMessage.style = style;
      return inboxMessage;
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, "Error parsing inbox message : " + e.toString());
      return null;
    }
  }

  /**
   * "code" is kept as a string, and "message" defaults to empty. When both "pushes" and "messages"
   * are present, only "pushes" is read. Each entry is parsed with isResponse true, and whatever
   * parsePushMessage returns, including null, is added to the list.
   */
  public static ResponseMessage parseResponseMessage(String responseString, WeakReference<Context> contextHolder) {
    try {
      JSONObject jsonObject = new JSONObject(responseString);
			LogEventsUtils.sendLogTextMessage(TAG, jsonObject.toString());
      String code = jsonObject.getString("code");
      String message = "";
      if (jsonObject.has("message")) {
        message = jsonObject.getString("message");
      }
      List<Message> messages = new ArrayList<>();
      // The next poll is queued before any messages are parsed, so it is scheduled even if a later
      // entry makes the whole method return null.
      if (jsonObject.has("interval")) {
        InAppPollStateManager.getInstance().queueNextPoll(jsonObject.getInt("interval"));
      }
      JSONArray resultArray = jsonObject.optJSONArray("pushes");
      JSONArray messageArray = jsonObject.optJSONArray("messages");
      if (resultArray != null) {
        int length = resultArray.length();
        for (int i = 0; i < length; i++) {
          JSONObject resultObject = resultArray.getJSONObject(i);
          Message pushMessage = ResponseParser.parsePushMessage(resultObject.toString(), contextHolder, true);
          messages.add(pushMessage);
        }
      } else if (messageArray != null) {
        int length = messageArray.length();
        for (int i = 0; i < length; i++) {
          JSONObject resultObject = messageArray.getJSONObject(i);
          Message pushMessage = ResponseParser.parsePushMessage(resultObject.toString(), contextHolder, true);
          messages.add(pushMessage);
        }
      }
      return new ResponseMessage(code, message, messages);
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return null;
    }
  }

  /**
   * Returns "" both when "key" is absent and when the body is unparsable, so callers cannot tell
   * the two apart.
   */
  public static String parseDeviceKey(String response) {
    try {
      JSONObject responseJson = new JSONObject(response);
      return responseJson.optString("key", "");
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogErrorMessage(TAG, e);
    }
    return "";
  }

  /**
   * Two fallback values. "{}" or a non-integer code gives -1, while a body that cannot be parsed,
   * such as "oops", gives GCMErrorCode.
   */
  public static int parseCode(String response) {
    try {
      JSONObject responseJson = new JSONObject(response);
      return responseJson.optInt("code", -1);
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return GCMErrorCode;
    }
  }

  /**
   * Returns false for a missing "success" as well as for a body that cannot be parsed.
   */
  public static boolean parseSuccess(String response) {
    try {
      LogEventsUtils.sendLogTextMessage(TAG, "ParseSuccess Response " + response);
      JSONObject responseJson = new JSONObject(response);
      return responseJson.optBoolean("success", false);
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogTextMessage(TAG, e.toString());
      return false;
    }
  }

  /**
   * The interval is stored only when "max_age" is positive, so 0 or a missing value leaves the
   * saved interval as it was. The base URL is stored only when present and non-empty. The HTML
   * defaults to "".
   */
  public static String parseInboxHtml(String response, Context context) {
    try {
      JSONObject responseJson = new JSONObject(response);
      long interval = responseJson.optLong("max_age", -1);
      if (interval > 0)
        SharedPrefUtils.setInboxInvalidationInterval(interval, context);
      String baseUrl = responseJson.optString("base_url", null);
      if (!TextUtils.isEmpty(baseUrl))
        SharedPrefUtils.setInboxUrl(baseUrl, context);
      return responseJson.optString("html", "");
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogErrorMessage(TAG, e);
    }
    return "";
  }

  /**
   * Returns the "badge" value, or "" when it is absent or the body cannot be parsed.
   */
  public static String parseInboxBadge(String response) {
    try {
      JSONObject responseJson = new JSONObject(response);
      return responseJson.optString("badge", "");
    } catch (JSONException | NullPointerException e) {
      LogEventsUtils.sendLogErrorMessage(TAG, e);
    }
    return "";
  }

}
