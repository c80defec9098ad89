/*
 * Carries what a web view button click reports: button name, open code, inbox origin, permission
 * request and the message, which the constructor leaves unset for the event to attach.
 */
package ie.nordavex.extremepush.api.model.events;

import ie.nordavex.extremepush.api.model.Message;

public class WebViewEventData {
  public String button;
  public Integer open;
  public boolean inboxMessage;
  public Message pm;
  public boolean requestPushPermission;

  public WebViewEventData(String button, Integer open, boolean inboxMessage, boolean isRequestForPermission) {
    this.button = button;
    this.open = open;
    this.inboxMessage = inboxMessage;
    this.requestPushPermission = isRequestForPermission;
  }
}
