/*
 * Callback contract with one no-argument method for retrieving a token.
 */
package ie.nordavex.extremepush;

public interface LoyaltyTokenHandler {

    void retrieveToken();
}
