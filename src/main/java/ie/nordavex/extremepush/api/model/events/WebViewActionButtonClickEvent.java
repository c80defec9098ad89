/*
 * Builds the event for a button click inside a web view message. It wraps a WebViewEventData for
 * the superclass, attaches a new Message filled from the given id, links and in-app text plus a
 * JSON text of extra fields, and then reports the open to PushConnector. The report happens inside
 * the constructor, so every construction of this event also sends it.
 */
package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.PushConnector;
import ie.nordavex.extremepush.api.model.Message;
import ie.nordavex.extremepush.api.model.MessageAction;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActionButtonClickEvent extends BusEvent<WebViewEventData> {

    public WebViewActionButtonClickEvent(String id, String url, String deeplink, String inapp, String button, Integer open, boolean inbox, String data) {
        // Same as the full constructor, with the permission request flag set to false.
        this(id, url, deeplink, inapp, button, open, inbox, data, false);
    }

    public WebViewActionButtonClickEvent(String id, String url, String deeplink, String inapp, String button, Integer open, boolean inbox, String data, boolean isRequestForPermission) {
        super(new WebViewEventData(button, open, inbox, isRequestForPermission));
        mData.pm = new Message();
        mData.pm.id = id;
        mData.pm.url = url;
        mData.pm.deeplink = deeplink;
        mData.pm.inapp = inapp;

        if (data != null) {
            try {
                JSONObject dataJson = new JSONObject(data);
                // The keys text, title and cid go to the message's own fields. Every other key is
                // copied into pm.data as a string.
                Iterator it = dataJson.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (key.equals("text")) {
                        mData.pm.text = dataJson.getString("text");

                    } else if (key.equals("title")) {
                        mData.pm.title = dataJson.getString("title");

                    } else if (key.equals("cid")) {
                        mData.pm.campaignId = dataJson.getString("cid");

                    } else {
                        mData.pm.data.put(key, dataJson.getString(key));
                    }
                }
            } catch (JSONException e) {
                // A parse or read failure stops the loop. Keys read before it stay set, and the
                // open is still reported below.
                e.printStackTrace();
            }
        }

        // The channel is "inbox" or "inapp". Open 0 reports DISMISS, while null or any other
        // number, for example 1, reports CLICK. The null check comes first so a null Integer is
        // never unboxed.
        PushConnector.mPushConnector.pushOpened(inbox ? "inbox" : "inapp", mData.pm, open != null && open == 0 ? MessageAction.DISMISS : MessageAction.CLICK, button);
    }
}
