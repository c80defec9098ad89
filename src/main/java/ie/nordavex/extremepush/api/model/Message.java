/*
 * Models a push, in-app or inbox message and converts it between a JSON string, an Android Parcel
 * and a Bundle entry. The String constructor and toJson work as a pair, as when
 * NotificationOnClickHandler stores toString() in an intent extra and rebuilds the message from
 * it. The Parcel form writes twelve string fields, a URL-encoded actions string, then the data and
 * metadata bundles, and the private Parcel constructor reads them back in that order. Both the
 * JSON and Parcel paths turn actions into MessageAction objects through addActions.
 */
package ie.nordavex.extremepush.api.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ie.nordavex.extremepush.util.LogEventsUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public final class Message implements Parcelable {

	public static final String TAG = Message.class.getSimpleName();
	public static final String BUNDLED_MESSAGE = "bundled_message";

    public static final String INAPP = "inapp";
    public static final String PUSH = "push";
    public static final String INBOX = "inbox";

    public static final String DEEPLINK = "deeplink";
	public static final String URL = "url";

	/**
	 * Action codes passed to click reports: OPEN is 1 and CLOSE is 0.
	 */
	public static final Integer OPEN = 1;
	public static final Integer CLOSE = 0;

	public String type;
	public String id;
	public String title;
	public String text;
	public String badge;
	public String sound;
    public String url;
    public String deeplink = null;
	public String inapp = null;
	/**
	 * Starts empty; each addActions call appends to it.
	 */
	public ArrayList<MessageAction> actions = new ArrayList<MessageAction>();
	/**
	 * Values are kept as strings; the String constructor replaces this map, and it is non-null
	 * after parsing either way.
	 */
	public Map<String, String> data = new HashMap<String, String>();
	public String icon;
	public String picture;
	public String campaignId;
	/**
	 * Stays null unless a metadata object is present; the Parcel form preserves that null.
	 */
	public Map<String, String> metadata;
	
	private final static String BOTTOM = "bottom";
	private final static String TOP = "top";
	private final static String CENTER = "center";
	private final static String POPUP = "popup";
	private final static String SCREEN = "screen";

	
	/**
	 * An empty message whose title is the empty string rather than null.
	 */
	public Message() {
		this.data = new HashMap<String, String>();
		this.title = "";
	}
	
	/**
	 * Each field is set only when its key is present, so absent keys leave nulls, and an empty or
	 * null string returns at once with defaults. getString converts non-string values to text. On
	 * a JSONException the fields parsed so far are kept and the error is logged.
	 */
	public Message(String msg) {
		try {
			if (TextUtils.isEmpty(msg)) {
				return;
			}
			JSONObject jsonEntity = new JSONObject(msg);
			if (jsonEntity.has("type")) {
				this.type = jsonEntity.getString("type");
			}
			if (jsonEntity.has("id")) {
				this.id = jsonEntity.getString("id");
			}
			if (jsonEntity.has("title")) {
				this.title = jsonEntity.getString("title");
			}
			if (jsonEntity.has("text")) {
				this.text = jsonEntity.getString("text");
			}
			if (jsonEntity.has("badge")) {
				this.badge = jsonEntity.getString("badge");
			}
			if (jsonEntity.has("sound")) {
				this.sound = jsonEntity.getString("sound");
			}
			if (jsonEntity.has("url")) {
				this.url = jsonEntity.getString("url");
			}
			if (jsonEntity.has("deeplink")) {
				this.deeplink = jsonEntity.getString("deeplink");
			}
			if (jsonEntity.has("inapp")) {
				this.inapp = jsonEntity.getString("inapp");
			}
			if (jsonEntity.has("icon")) {
				this.icon = jsonEntity.getString("icon");
			}
			if (jsonEntity.has("picture")) {
				this.picture = jsonEntity.getString("picture");
			}
			if (jsonEntity.has("campaignId")) {
				this.campaignId = jsonEntity.getString("campaignId");
			}
			if (jsonEntity.has("actions")) {
				JSONArray actionsJson = jsonEntity.getJSONArray("actions");
				addActions(actionsJson);
			}
			// Data is rebuilt here, with every value in the data object read as a string.
			this.data = new HashMap<String, String>();
			if (jsonEntity.has("data")) {
				JSONObject dataJo = jsonEntity.getJSONObject("data");
				Iterator<String> iter = dataJo.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					this.data.put(key, dataJo.getString(key));
				}				
			}
			if (jsonEntity.has("metadata")) {
				this.metadata = new HashMap<String, String>();
				JSONObject metadataJo = jsonEntity.getJSONObject("metadata");
				Iterator<String> iter = metadataJo.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					this.metadata.put(key, metadataJo.getString(key));
				}				
			}
		} catch (JSONException e) {
			LogEventsUtils.sendLogTextMessage(TAG, "failed to parce message from String : "+e.getMessage());
		}
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misaligns every later field.
     */
    private Message(Parcel in) {
		this.type = in.readString();
        this.id = in.readString();
        this.title = in.readString();
        this.text = in.readString();
        this.badge = in.readString();
        this.sound = in.readString();
        this.url = in.readString();
        this.deeplink = in.readString();
		this.inapp = in.readString();
        this.icon = in.readString();
        this.picture = in.readString();
        this.campaignId = in.readString();
        addActionsFromString(in.readString());
        Bundle b = in.readBundle();
        this.data = new HashMap<String, String>();
        for ( String key : b.keySet() ) {
        	this.data.put(key, b.getString(key));
        }
        Bundle m = in.readBundle();
        // A null bundle, written when metadata was null, keeps metadata null.
        if (m != null) {
        	this.metadata = new HashMap<String, String>();
        	for ( String key : m.keySet() ) {
        		this.metadata.put(key, m.getString(key));
        	}
        }
    }

	public void setInapp(String _inapp) {
		this.inapp = _inapp;
	}

    /**
     * Reverses the encoding from writeToParcel: the string is URL-decoded as UTF-8, parsed as an
     * object, and its actions array is passed to addActions. Parse errors are printed and leave
     * actions as they were.
     */
    private void addActionsFromString(String input) {
		try {
			input = URLDecoder.decode(input, "UTF-8");
			LogEventsUtils.sendLogTextMessage(Message.this.getClass().getSimpleName(), input+"");
			if (!TextUtils.isEmpty(input)) {
				JSONObject jsonObject = new JSONObject(input);
				JSONArray actionsArray = jsonObject.getJSONArray("actions");
				addActions(actionsArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

    }
    
    @Override
    public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type);
		dest.writeString(this.id);
		dest.writeString(this.title);
        dest.writeString(this.text);
        dest.writeString(this.badge);
        dest.writeString(this.sound);
        dest.writeString(this.url);
        dest.writeString(this.deeplink);
		dest.writeString(this.inapp);
        dest.writeString(this.icon);
        dest.writeString(this.picture);
        dest.writeString(this.campaignId);
        try {
        	// Actions travel as one URL-encoded string; if UTF-8 encoding is unsupported the raw
        	// string is written instead.
        	dest.writeString(URLEncoder.encode(getActionsString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
        	dest.writeString(getActionsString());
        }
        Bundle b = new Bundle();
        for ( Map.Entry<String, String> entry : this.data.entrySet() ) {
        	b.putString(entry.getKey(), entry.getValue());
        }
        dest.writeBundle(b);
        // Absent metadata is written as a null bundle so the reader can tell it apart from an
        // empty map.
        Bundle m = null;
        if (this.metadata != null) {
        	m = new Bundle();
        	for ( Map.Entry<String, String> entry : this.metadata.entrySet() ) {
        		m.putString(entry.getKey(), entry.getValue());
        	}
        }
        dest.writeBundle(m);
	}

	/**
	 * Required by Parcelable; rebuilds messages through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Message> CREATOR
	= new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};


	/**
	 * Joins each action's toJson with commas, e.g. two actions give {actions:[A,B]} and none give
	 * {actions:[]}. The key is unquoted, which the lenient org.json parser used in
	 * addActionsFromString accepts.
	 */
	public String getActionsString() {
		String mString = "{actions:[";
		for (int i = 0; i < actions.size(); i++) {
			mString += actions.get(i).toJson();
			if ((i + 1) < actions.size()) {
				mString += ",";
			}
		}
		mString += "]}";
		return mString;
	}

	/**
	 * Each element becomes a MessageAction on its own, so a malformed element is skipped with its
	 * error printed and the rest are still added. Both inapp and url feed setUrl, and url is
	 * applied second, so it wins when both exist. An intent is kept only when it is a JSON object,
	 * and missing keys are left to the builder.
	 */
	public void addActions(JSONArray array) {

		for (int i = 0; i < array.length(); i++) {

			try {
				MessageAction.Builder actionBuilder = new MessageAction.Builder();
				JSONObject jo = (JSONObject) array.get(i);
				if (jo.has("dismiss")) {
					actionBuilder.setDismiss(jo.getString("dismiss"));
				}
				if (jo.has("id")) {
					actionBuilder.setId(jo.getString("id"));
				}
				if (jo.has("title")) {
					actionBuilder.setTitle(jo.getString("title"));
				}
				if (jo.has("intent") && jo.optJSONObject("intent") != null) {
					actionBuilder.setIntent(jo.getJSONObject("intent"));
				}
                if (jo.has("deeplink")) {
                    actionBuilder.setDeeplink(jo.getString("deeplink"));
                }
				if (jo.has("inapp")) {
					actionBuilder.setUrl(jo.getString("inapp"));
				}
                if (jo.has("url")) {
                    actionBuilder.setUrl(jo.getString("url"));
                }
				if (jo.has("mode")) {
					actionBuilder.setMode(jo.getString("mode"));
				}
				if (jo.has("action")) {
					actionBuilder.setAction(jo.getString("action"));
				}
				actions.add(actionBuilder.create());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Same as toJson, so the string form can be fed back to the String constructor.
	 */
	@Override
	public String toString() {
		return toJson();
	}

	/**
	 * Writes only non-empty string fields and non-empty actions, data and metadata, so a round
	 * trip through the String constructor turns empty strings into null. On a JSONException the
	 * error is logged and an empty string is returned; the result is logged on every call.
	 */
	public String toJson() {

		String mString = "";

		JSONObject jsonEntity = new JSONObject();
		try {
			if (!TextUtils.isEmpty(this.type)) {
				jsonEntity.put("type", this.type);
			}
			if (!TextUtils.isEmpty(this.id)) {
				jsonEntity.put("id", this.id);
			}
			if (!TextUtils.isEmpty(this.title)) {
				jsonEntity.put("title", this.title);
			}
			if (!TextUtils.isEmpty(this.text)) {
				jsonEntity.put("text", this.text);
			}
			if (!TextUtils.isEmpty(this.badge)) {
				jsonEntity.put("badge", this.badge);
			}
			if (!TextUtils.isEmpty(this.sound)) {
				jsonEntity.put("sound", this.sound);
			}
			if (!TextUtils.isEmpty(this.url)) {
				jsonEntity.put("url", this.url);
			}
			if (!TextUtils.isEmpty(this.deeplink)) {
                jsonEntity.put("deeplink", this.deeplink);
			}
			if (!TextUtils.isEmpty(this.inapp)) {
				jsonEntity.put("inapp", this.inapp);
			}
			if (!TextUtils.isEmpty(this.icon)) {
                jsonEntity.put("icon", this.icon);
			}
            if (!TextUtils.isEmpty(this.picture)) {
                jsonEntity.put("picture", this.picture);
            }
            if (!TextUtils.isEmpty(this.campaignId)) {
                jsonEntity.put("campaignId", this.campaignId);
            }
			if ( this.actions != null && this.actions.size() > 0) {
				JSONArray actionsJson = new JSONArray();
				for (int i=0; i<this.actions.size(); i++) {
					actionsJson.put(this.actions.get(i).toJson());
				}
				jsonEntity.put("actions", actionsJson);
			}
            if ( this.data != null && this.data.size() > 0) {
                JSONObject dataJo = new JSONObject();
                for (Map.Entry<String, String> entry : this.data.entrySet() ) {
                    dataJo.put(entry.getKey(), entry.getValue());
                }
                jsonEntity.put("data", dataJo);
            }
            if ( this.metadata != null && this.metadata.size() > 0) {
                JSONObject metaJo = new JSONObject();
                for (Map.Entry<String, String> entry : this.metadata.entrySet() ) {
                    metaJo.put(entry.getKey(), entry.getValue());
                }
                jsonEntity.put("metadata", metaJo);
            }
			mString = jsonEntity.toString();
		} catch (JSONException e) {
			LogEventsUtils.sendLogErrorMessage(Message.this.getClass().getSimpleName(), e);
		}

		LogEventsUtils.sendLogTextMessage(Message.this.getClass().getSimpleName(), mString);

		return mString;

	}

	/**
	 * Returns the Message stored under BUNDLED_MESSAGE, or null when that key is absent; the
	 * bundle itself must not be null.
	 */
	public static Message messageFromBundle(Bundle b) {
		if ( b.containsKey(BUNDLED_MESSAGE) ) {
			return (Message) b.getParcelable(BUNDLED_MESSAGE);
		} else {
			return null;
		}
	}
	
}
