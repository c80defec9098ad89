package ie.nordavex.extremepush.util;

/**
 * XPush android library version
 * the version format a-ddmmyyyy
 */

public class LibVersion {
  /**
   * Compared as a whole string with the saved library version, so any change here is reported as
   * lib_version.
   */
  public static final String VER = "a-30092026";
}
