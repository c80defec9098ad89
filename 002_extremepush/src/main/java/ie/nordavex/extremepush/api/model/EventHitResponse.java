/*
 * Carries the code, message and push messages of an event-hit reply, set once by the constructor
 * and read back only through getters.
 */
package ie.nordavex.extremepush.api.model;

import java.util.List;

public class EventHitResponse {

    private String code;

    private String message;

    private List<PushMessage> pushMessages;

    public EventHitResponse(String code, String message,
                            List<PushMessage> pushMessages) {
        this.code = code;
        this.message = message;
        this.pushMessages = pushMessages;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Returns the list reference as stored, so callers share the instance passed to the
     * constructor.
     */
    public List<PushMessage> getPushMessages() {
        return pushMessages;
    }
}
