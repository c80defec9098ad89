/*
 * Holds one action attached to a message as public mutable fields, made either directly through
 * the constructor or through the chained Builder, whose defaults are "0" for dismiss and
 * "foreground" for mode. The object can be rendered three ways: writeToParcel gives a hand-built
 * brace text, toString gives a debug text, and toJson gives a parsed JSONObject. Only toJson ever
 * includes the action field. The web view click event uses the DISMISS and CLICK names when
 * reporting what a user did.
 */
package ie.nordavex.extremepush.api.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageAction {
    /**
     * Action type names. WebViewActionButtonClickEvent passes DISMISS or CLICK to pushOpened,
     * depending on the open code.
     */
    public static final String DISMISS = "dismiss";
    public static final String PRESENT = "present";
    public static final String CLICK = "click";

    /**
     * Set to "0" when built with Builder and dismiss is not set.
     */
    public String dismiss;
    public String id;
    public String title;
    public JSONObject intent;
    public String deeplink;
    public String url;
    /**
     * Set to "foreground" when built with Builder and setMode is not called. A null mode is
     * printed as foreground.
     */
    public String mode;
    public String action;

    public MessageAction(String dismiss, String id, String title, JSONObject intent, String deeplink, String url, String mode, String action) {
        this.dismiss = dismiss;
        this.id = id;
        this.title = title;
        this.intent = intent;
        this.deeplink = deeplink;
        this.url = url;
        this.mode = mode;
        this.action = action;
    }

    /**
     * Every setter returns this, so calls chain. create can be called more than once, and each
     * call builds a new MessageAction from the values set so far.
     */
    public static class Builder {
        private String dismiss = "0";
        private String id = null;
        private String title = null;
        private JSONObject intent = null;
        private String deeplink = null;
        private String url = null;
        private String mode = "foreground";
        private String action = null;

        public Builder setDismiss(String dismiss) {
            this.dismiss = dismiss;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIntent(JSONObject data) {
            this.intent = data;
            return this;
        }

        public Builder setDeeplink(String deeplink) {
            this.deeplink = deeplink;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMode(String mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public MessageAction create() {
            return new MessageAction(dismiss, id, title, intent, deeplink, url, mode, action);
        }
    }

    /**
     * Concatenates text by hand without JSON escaping. Keys are bare, id, title and deeplink are
     * wrapped in double quotes, and intent, url and mode are not.
     */
    public String writeToParcel() {

        String mString = "{";

        // Dismiss always comes first with no comma, so every later field starts with one. If
        // dismiss is null this writes the word null.
        mString += "dismiss:" + dismiss;
        if (id!=null){
            mString += ",id: \"" + id + "\"";
        }
        if (title!=null){
            mString += ",title: \"" + title + "\"";
        }
        if (intent != null ) {
            mString += ",intent:" + intent;
        } else {
            // An absent intent, deeplink or url is written as name=null, while a present one is
            // written as name:value.
            mString += ",intent=null";
        }
        if (deeplink != null ) {
            mString += ",deeplink: \"" + deeplink + "\"";
        } else {
            mString += ",deeplink=null";
        }
        if (url != null ) {
            mString += ",url:" + url;
        } else {
            mString += ",url=null";
        }
        if (mode != null ) {
            mString += ",mode=" + mode;
        } else {
            mString += ",mode=foreground";
        }

        mString += "}";

        return mString;
    }

    @Override
    public String toString() {

        // Id and title are left out when null, while the other fields print null. The text starts
        // and ends with a newline.
        String mString = "\n{dismiss=" + dismiss;
        if (id!=null){
            mString += ",id=" + id;
        }
        if (title!=null){
            mString += ",title=" + title;
        }
        if (intent != null ) {
            mString += ",intent=" + intent.toString();
        } else {
            mString += ",intent=null";
        }
        if (deeplink != null ) {
            mString += ",deeplink=" + deeplink;
        } else {
            mString += ",deeplink=null";
        }
        if (url != null ) {
            mString += ",url=" + url;
        } else {
            mString += ",url=null";
        }
        if (mode != null ) {
            mString += ",mode=" + mode;
        } else {
            mString += ",mode=foreground";
        }

        mString += "}\n";

        return mString;

    }


    /**
     * Builds the JSON as text and then parses it. The intent is put in as a JSON object, every
     * other value as a quoted, escaped JSON string.
     */
    public JSONObject toJson(){

        JSONObject json;

        try {
            // JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and
            // control characters. With the Builder default this starts the text as {"dismiss" :
            // "0".
            String mString = "{\"dismiss\" : " + JSONObject.quote(dismiss);
            if (id!=null){
                mString += ",\"id\" : " + JSONObject.quote(id);
            }
            if (title!=null){
                mString += ",\"title\" : " + JSONObject.quote(title);
            }
            if (intent != null ) {
                // The intent is appended as its own JSON text, so it parses back as a nested
                // object rather than a string.
                mString += ",\"intent\" : " + intent;
            } else {
                // An absent intent, deeplink or url is stored as the four-letter string "null",
                // not JSON null. Readers therefore see isNull false and get "null" from getString.
                mString += ",\"intent\" : \"null\"";
            }
            if (deeplink != null ) {
                mString += ",\"deeplink\" : " + JSONObject.quote(deeplink);
            } else {
                mString += ",\"deeplink\" : \"null\"";
            }
            if (url != null ) {
                mString += ",\"url\" : " + JSONObject.quote(url);
            } else {
                mString += ",\"url\" : \"null\"";
            }
            if (mode != null ) {
                mString += ",\"mode\" : " + JSONObject.quote(mode);
            } else {
                mString += ",\"mode\" : \"foreground\"";
            }
            // Unlike the other optional fields, action is simply omitted when unset. Example:
            // dismiss "0", id "7", mode "foreground", rest null gives
            // {"dismiss":"0","id":"7","intent":"null","deeplink":"null","url":"null","mode":"foreground"}.
            if (action != null) {
                mString += ",\"action\" : " + JSONObject.quote(action);
            }

            mString += "}\n";

            // If parsing throws, the trace is printed and an empty object is returned, so callers
            // always receive a non-null JSONObject.
            json = new JSONObject(mString);

        } catch (JSONException e) {

            e.printStackTrace();
            json = new JSONObject();
        }

        return json;
    }
}
