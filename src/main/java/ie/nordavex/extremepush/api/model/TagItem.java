/*
 * Records a tag, with an optional value, together with its time as text. At construction it stamps
 * the record with an identity read from shared preferences through ConnectionManager's context. A
 * stored auth token is used if there is one; otherwise a user id and a temporary-user marker are
 * used. Only the timestamp and tag have getters, but toString prints every field.
 */
package ie.nordavex.extremepush.api.model;

import android.content.Context;

import ie.nordavex.extremepush.network.ConnectionManager;
import ie.nordavex.extremepush.util.SharedPrefUtils;

public class TagItem {
  private String timestamp;
  private String tag;
  private String value;
  private String user_id;
  private String user_tmp;
  private String auth_token;

  public TagItem(long timestamp, String tag) {
    init(timestamp, tag, null);
  }

  public TagItem(long timestamp, String tag, String value) {
    init(timestamp, tag, value);
  }

  private void init(long timestamp, String tag, String value) {
    // The millisecond value or whatever long is given is kept as its decimal text.
    this.timestamp = String.valueOf(timestamp);
    this.tag = tag;
    this.value = value;

    Context c = ConnectionManager.getInstance().getContext();

    if (c != null) {
      // When an auth token is stored, only auth_token is set, and user_id and user_tmp stay null.
      if (!SharedPrefUtils.getSharedAuthToken(c).equals("")) {
        auth_token = SharedPrefUtils.getSharedAuthToken(c);
      } else {
        // If the current user matches the stored user id and is non-empty, user_tmp is "". If the
        // current user is non-empty but differs, it is "1". With no current user, both are "".
        if (SharedPrefUtils.getCurrentUser(c).equals(SharedPrefUtils.getSharedUserId(c)) && !SharedPrefUtils.getCurrentUser(c).equals("")) {
          user_id = SharedPrefUtils.getCurrentUser(c);
          user_tmp = "";
        } else if (!SharedPrefUtils.getCurrentUser(c).equals("")) {
          user_id = SharedPrefUtils.getCurrentUser(c);
          user_tmp = "1";
        } else {
          user_id = "";
          user_tmp = "";
        }
      }
    } else {
      // Without a context no preferences can be read, so auth_token stays null and both user
      // fields are empty.
      user_id = "";
      user_tmp = "";
    }
  }

  public String getTimestamp() {
    return timestamp;
  }

  public String getTag() {
    return tag;
  }

  @Override
  public String toString() {
    return "timestamp: " + timestamp + "; tag: " + tag + "; value: " + value + "; user_id: " + user_id + "; user_tmp: " + user_tmp + "auth_token: " + auth_token;
  }
}
