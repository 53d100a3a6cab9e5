// Stand-in for the hosting runtime's app identity service.
package com.google.appengine.api.appidentity;

/**
 * Tells the identity under which the app acts.
 */
public interface AppIdentityService {
  /**
   * Returns the email of the app's service account.
   *
   * @throws AppIdentityServiceFailureException If the app is not known.
   */
  String getServiceAccountName();
}
