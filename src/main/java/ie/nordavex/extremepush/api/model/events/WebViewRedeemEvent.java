package ie.nordavex.extremepush.api.model.events;

/**
 * Posted when an in-app message asks to redeem its offer.
 */
public class WebViewRedeemEvent {
    public String mActionId;

    public WebViewRedeemEvent(String actionId) {
        this.mActionId = actionId;
    }
}
