package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

/**
 * Posted when an in-app message has been shown, so its delivery is reported.
 */
public class InAppActionDeliveredEvent extends BusEvent<Message> {

    public InAppActionDeliveredEvent(Message message) {
        super(message);
    }
}
