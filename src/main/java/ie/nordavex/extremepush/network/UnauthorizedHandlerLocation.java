/*
 * Sends the result of a location or beacon request to the wrapped handler. Its onFailure takes the
 * code from the response body through parseCode and ignores statusCode when deciding what to do.
 * Code 901 resets registration. GCMErrorCode rebuilds the event matching type and sends it
 * upstream through FCMSender, then notifies the handler. Any other code is neither retried nor
 * forwarded.
 */
package ie.nordavex.extremepush.network;

import android.content.Context;
import android.location.Location;

import ie.nordavex.extremepush.beacons.BeaconData;
import ie.nordavex.extremepush.google.FCMSender;
import ie.nordavex.extremepush.util.SharedPrefUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class UnauthorizedHandlerLocation extends UnauthorizedHandler {

	private Location location;
	private BeaconData beacon;

	private String type;

  private String locationId;

  /**
   * Location response handler
   */
  public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, Location loc, String locationID, String typeParam) {
    super(context, handler);
    location = loc;
    locationId = locationID;
    type = typeParam;
  }

	/**
	 * Beacon response handler
	 */
	public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, BeaconData beacon, String type) {
		super(context, handler);
		this.beacon = beacon;
		this.type = type;
	  }

    /**
     * Leaves locationId and beacon null, so a "locationHit" or "locationExit" resend from this
     * handler builds its request with a null location id.
     */
    public UnauthorizedHandlerLocation(Context context, XPResponseHandler handler, String type, Location loc) {
      super(context, handler);
      this.type = type;
      this.location = loc;
    }


	@Override
	public void onFailure(int statusCode, String responseString, Throwable throwable) {
		// statusCode plays no part in the decision here and is only passed on to the handler.
		int code = ResponseParser.parseCode(responseString);

		if (code == DEVICE_UNREGISTERED) {
			ConnectionManager.getInstance().setRegistered(false);
			Context context = contextHolder.get();
			if (context != null) {
				SharedPrefUtils.setServerDeviceId(context, "");
			}
		}

		if (code == ResponseParser.GCMErrorCode) {
			FCMSender mySender = new FCMSender();

			Context context = contextHolder.get();
			// A cleared context returns before the handler is told about the failure.
			if (context == null) {
				return;
			}

			try {
				if (type.equals("locationHit")) {
					mySender.sendUpstream(contextHolder.get(), RequestBuilder
							.buildJsonEntityForGCMLocationHit(context, locationId, location));

				} else if (type.equals("locationExit")) {
					mySender.sendUpstream(contextHolder.get(), RequestBuilder
							.buildJsonEntityForGCMLocationExit(context, locationId, location));

				} else if (type.equals("iBeaconHit")) {
					mySender.sendUpstream(contextHolder.get(), RequestBuilder
							.buildJsonEntityForGCMBeaconHit(context, beacon));

				} else if (type.equals("iBeaconExit")) {
					mySender.sendUpstream(contextHolder.get(), RequestBuilder
							.buildJsonEntityForGCMBeaconExit(context, beacon));

				} else if (type.equals("locationCheck")) {

				}
			} catch (UnsupportedEncodingException | JSONException e) {
				// Errors while building the request are printed only, and the handler is still
				// notified.
				e.printStackTrace();
			}
			handler.onFailure(statusCode, responseString, throwable);
		}
	}
}
