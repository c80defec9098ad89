package ie.nordavex.extremepush.network;

public interface XPResponseHandler {
    void onSuccess(int statusCode, String responseString);
    void onFailure(int statusCode, String responseString, Throwable throwable);
}
