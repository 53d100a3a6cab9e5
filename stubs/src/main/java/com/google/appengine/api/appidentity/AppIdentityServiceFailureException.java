// Stand-in for the hosting runtime's app identity failure.
package com.google.appengine.api.appidentity;

/**
 * Thrown when the app's identity can't be determined.
 */
public class AppIdentityServiceFailureException extends RuntimeException {
  public AppIdentityServiceFailureException(String message) {
    super(message);
  }
}
