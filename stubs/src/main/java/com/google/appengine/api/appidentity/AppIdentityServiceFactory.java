// Stand-in for the hosting runtime's app identity service factory: the service account of app
// "APP_ID" is "APP_ID@serviceaccount.local", the app id read from the current ApiProxy
// environment.
package com.google.appengine.api.appidentity;

import com.google.apphosting.api.ApiProxy;

/**
 * Creates the {@link AppIdentityService}.
 */
public final class AppIdentityServiceFactory {
  /** Follows the app id in the service account's email. */
  public static final String SERVICE_ACCOUNT_DOMAIN = "@serviceaccount.local";

  private AppIdentityServiceFactory() {
  }

  public static AppIdentityService getAppIdentityService() {
    return () -> {
      ApiProxy.Environment environment = ApiProxy.getCurrentEnvironment();
      if (environment == null) {
        throw new AppIdentityServiceFailureException("No app environment on this thread.");
      }
      return environment.getAppId() + SERVICE_ACCOUNT_DOMAIN;
    };
  }
}
