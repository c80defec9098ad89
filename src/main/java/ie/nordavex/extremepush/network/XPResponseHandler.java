package ie.nordavex.extremepush.network;

/**
 * Inner response handler that UnauthorizedHandler calls once it has read the "code" of a reply:
 * onSuccess for code 200, onFailure for the failure codes it passes on.
 */
public interface XPResponseHandler {

    void onSuccess(int statusCode, String responseString);

    void onFailure(int statusCode, String responseString, Throwable throwable);
}
