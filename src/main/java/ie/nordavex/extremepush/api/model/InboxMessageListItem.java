/*
 * Holds one inbox entry's state and serializes it to a JSON string in which the message and style
 * are nested as JSON strings, not objects.
 */
package ie.nordavex.extremepush.api.model;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InboxMessageListItem {
	public int identifier;
	public boolean isOpened;
	public boolean isClicked;
	public Long createTimestamp;
	public Long expirationTimestamp;
	public HashMap<String, String> style;
	public Message message;
	public boolean isCard;
	public boolean isDelivered;


	/**
	 * Only the bg and title_bg style keys are copied, and unset timestamps become the string null;
	 * style and message must be set. Any JSONException yields an empty string.
	 */
	@Override
	public String toString() {
		try {
			JSONObject jo = new JSONObject();
			JSONObject styleJ = new JSONObject();


			if ( style.containsKey("bg") ) {
				styleJ.put("bg", style.get("bg"));
			}

			if ( style.containsKey("title_bg") ) {
				styleJ.put("title_bg", style.get("title_bg"));
			}

			jo.put("identifier", identifier);
			jo.put("isOpened", isOpened);
			jo.put("isCLicked", isClicked);
			jo.put("createTimestamp", "" + createTimestamp);
			jo.put("expirationTimestamp", "" + expirationTimestamp);
			jo.put("message", message.toString());
			jo.put("card", isCard);
			jo.put("style", styleJ.toString());
			jo.put("isDelivered", isDelivered);

			return jo.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
