package ie.nordavex.extremepush;

/**
 * Receives credential key/value pairs when they change (device token, device id).
 */
public interface CredentialUpdateListener {

    void credentialUpdated(String key, String value);
}
