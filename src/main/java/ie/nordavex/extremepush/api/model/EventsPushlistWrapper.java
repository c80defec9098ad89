package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/**
 * The device's push message list, posted on the bus when it arrives.
 */
public class EventsPushlistWrapper {
    public ArrayList<PushmessageListItem> pushmessageList;

    public EventsPushlistWrapper(ArrayList<PushmessageListItem> pushmessageList) {
        this.pushmessageList = pushmessageList;
    }
}
