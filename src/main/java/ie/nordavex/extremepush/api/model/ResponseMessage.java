package ie.nordavex.extremepush.api.model;

import java.util.List;

/**
 * The server's answer to an event, location, beacon or in-app poll request: its code, text and the
 * messages to show.
 */
public class ResponseMessage {
    private final String code;
    private final String message;
    private final List<Message> messages;

    public ResponseMessage(String code, String message, List<Message> messages) {
        this.code = code;
        this.message = message;
        this.messages = messages;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
