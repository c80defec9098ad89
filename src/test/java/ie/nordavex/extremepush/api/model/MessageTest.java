/*
 * Builds push payloads as JSON, parses them with ResponseParser into Message and MessageAction
 * objects, and checks field mapping, defaults, substitutions and round trips through toJson and a
 * Parcel. A server answer is parsed under looser rules than a received push, and each path is
 * tested. Inbox list items are parsed from their wrapper object, and the parsed expiry and style
 * are checked.
 */
package ie.nordavex.extremepush.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.ref.WeakReference;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.network.ResponseParser;
import ie.nordavex.extremepush.testing.SdkTest;
import ie.nordavex.extremepush.util.SharedPrefUtils;

/**
 * The push model: a payload parsed into a Message and its MessageActions as the SDK parses it,
 * and written back with toJson (the form notifications and clicks carry it in).
 */
public class MessageTest extends SdkTest {

    /**
     * Parses the payload's text form with the app context, as the SDK does. isResponse selects the
     * rules for server answers.
     */
    private Message parse(JSONObject payload, boolean isResponse) {
        return ResponseParser.parsePushMessage(payload.toString(), new WeakReference<>(app), isResponse);
    }

    @Test
    public void parsesAPushAndWritesItBackWhole() throws Exception {
        // The preference store is chosen before the device id is written, so the id the parser
        // puts in comes from the same store.
        PushConnector.useEncryptedSharedPref(app, false);
        SharedPrefUtils.setServerDeviceId(app, "dev-9");
        JSONArray actions = new JSONArray()
                .put(new JSONObject().put("id", "b1").put("title", "Say \"hi\"").put("inapp", "http://h/b")
                        .put("mode", "background").put("dismiss", "1"))
                .put(new JSONObject().put("id", "b2").put("title", "Share").put("deeplink", "app://s")
                        .put("intent", new JSONObject().put("action", "android.intent.action.SEND")));
        JSONObject payload = new JSONObject().put("xpush", 1).put("id", "91").put("title", "T").put("alert", "A")
                .put("badge", "2").put("sound", "s.mp3").put("um", "inapp").put("u", "http://h/ia?d=_id_")
                .put("icon", "http://h/i.png").put("picture", "http://h/p.png").put("cid", "c7").put("priority", 2)
                .put("actions", actions.toString());

        Message m = parse(payload, false);
        assertEquals("A", m.text);
        assertEquals("http://h/ia?d=dev-9", m.inapp);
        assertEquals("c7", m.campaignId);
        // The integer priority 2 becomes the string "2". It is the only data entry, so none of the
        // other payload keys land in data.
        assertEquals("2", m.data.get("priority"));
        assertEquals(1, m.data.size());
        // Actions arrive here as a JSON string, not an array, and are still parsed in order.
        MessageAction b1 = m.actions.get(0);
        assertEquals("Say \"hi\"", b1.title);
        assertEquals("http://h/b", b1.url);
        assertEquals("background", b1.mode);
        assertEquals("1", b1.dismiss);
        MessageAction b2 = m.actions.get(1);
        // b2 sets no mode or dismiss, so it gets the defaults "foreground" and "0".
        assertEquals("foreground", b2.mode);
        assertEquals("0", b2.dismiss);

        // Rebuilding from toJson and writing out again must give identical JSON, so toJson carries
        // every field the constructor reads.
        Message back = new Message(m.toJson());
        assertEquals(m.toJson(), back.toJson());
        assertEquals("Say \"hi\"", back.actions.get(0).title);
        // b1 had no deeplink, and after the round trip its deeplink is the text "null".
        assertEquals("null", back.actions.get(0).deeplink);
        assertEquals("app://s", back.actions.get(1).deeplink);
        assertEquals("android.intent.action.SEND", back.actions.get(1).intent.getString("action"));
        assertEquals("c7", back.campaignId);
        assertEquals("http://h/ia?d=dev-9", back.inapp);
    }

    @Test
    public void takesOnlyItsOwnPushesUnlessItIsAServerAnswer() throws Exception {
        JSONObject plain = new JSONObject().put("id", "92").put("alert", "x").put("um", "url").put("u", "http://h/u")
                .put("actions", new JSONArray().put(new JSONObject().put("id", "b")));
        // This payload has no xpush key, so as a received push it is rejected and the parser
        // returns null.
        assertNull(parse(plain, false));
        // As a server answer the same payload parses. Here um "url" fills url and leaves inapp
        // null, and actions given as a real JSON array parse too.
        Message answer = parse(plain, true);
        assertEquals("http://h/u", answer.url);
        assertNull(answer.inapp);
        assertEquals("b", answer.actions.get(0).id);
        // Truncated JSON yields null rather than an exception.
        assertNull(ResponseParser.parsePushMessage("{\"xpush\":1,", new WeakReference<>(app), true));
    }

    @Test
    public void aParcelledCopyKeepsMetadataAndActionTextAsTheyAre() throws Exception {
        Message m = new Message(new JSONObject().put("type", "inbox").put("id", "93")
                .put("metadata", new JSONObject().put("read", "1"))
                .put("actions", new JSONArray().put(new JSONObject().put("id", "b").put("url", "http://h/?q=a+b%20c")))
                .toString());
        // The parcel is rewound to position 0 before it is read and recycled once the copy exists.
        Parcel p = Parcel.obtain();
        m.writeToParcel(p, 0);
        p.setDataPosition(0);
        Message copy = Message.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals("1", copy.metadata.get("read"));
        // The "+" and "%20" in the URL survive unchanged, so no URL decoding happens on either
        // side of the parcel.
        assertEquals("http://h/?q=a+b%20c", copy.actions.get(0).url);
        assertEquals(m.toJson(), copy.toJson());
    }

    @Test
    public void anInboxItemKeepsItsExpiryAndBothBackgrounds() throws Exception {
        JSONObject item = new JSONObject().put("id", 5).put("opened", 0).put("clicked", 0)
                .put("create_time", "10").put("expiration_time", "20").put("delivered", JSONObject.NULL)
                .put("message", new JSONObject().put("xpush", 1).put("id", "5").put("alert", "x")
                        .put("style", new JSONObject().put("type", 0).put("bg", "#111111").put("title_bg", "#222222")));
        // The item id is numeric and delivered is JSON null. Both are accepted here.
        InboxMessageListItem i = ResponseParser.parseInboxMessageListItem(item, new WeakReference<>(app), true);
        // The string expiration_time "20" becomes the Long 20.
        assertEquals(Long.valueOf(20), i.expirationTimestamp);
        // The style sits as a string inside the item's toString JSON, so it is parsed a second
        // time to reach bg and title_bg.
        JSONObject style = new JSONObject(new JSONObject(i.toString()).getString("style"));
        assertEquals("#111111", style.getString("bg"));
        assertEquals("#222222", style.getString("title_bg"));
    }
}
