package ie.nordavex.extremepush.api.model;

import java.util.ArrayList;

/**
 * The parsed push list answer. pushmessageList stays null unless every entry parsed.
 */
public class EventItem {
    public int code;
    public ArrayList<PushmessageListItem> pushmessageList;
}
