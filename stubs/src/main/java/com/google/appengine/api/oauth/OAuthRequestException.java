// Stand-in for the hosting runtime's OAuth failure.
package com.google.appengine.api.oauth;

/**
 * Thrown when the request carries no valid OAuth credentials.
 */
public class OAuthRequestException extends Exception {
  public OAuthRequestException(String message) {
    super(message);
  }
}
