/*
 * Holds one impression event: a name, an optional value, the event time as a decimal string, and
 * the shared auth token when one is stored.
 */
package ie.nordavex.extremepush.api.model;

import android.content.Context;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;

public class ImpressionItem {

	private String timestamp;
	private String impression;

	private String value;
	private String auth_token;
	
	public ImpressionItem(long timestamp, String impression) {
		init(timestamp, impression, null);
	}
	
	public ImpressionItem(long timestamp, String impression, String value) {
		init(timestamp, impression, value);
	}
	
	private void init(long timestamp, String impression, String value) {
		this.timestamp = String.valueOf(timestamp);
		this.impression = impression;
		this.value = value;

		// The token is read through the context held by the ConnectionManager singleton and kept
		// only when non-empty, so auth_token stays null otherwise; value is null when the
		// two-argument constructor is used.
		Context context = ConnectionManager.getInstance().getContext();
		if ( !SharedPrefUtils.getSharedAuthToken(context).equals("") ) {
			this.auth_token = SharedPrefUtils.getSharedAuthToken(context);
		}
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public String getImpression() {
		return impression;
	}
	
	@Override
	public String toString() {
		return "timestamp: "+timestamp+"; impression: "+impression + "; value: "+value+"; auth_token: "+auth_token;
	}
	
}
