/*
 * Callback pair receiving a JSON response on success or failure.
 */
package ie.nordavex.extremepush.util;

import org.json.JSONObject;

public interface XPCallbackHandler {

    void onSuccess(JSONObject response);

    void onFailure(JSONObject response);

}
