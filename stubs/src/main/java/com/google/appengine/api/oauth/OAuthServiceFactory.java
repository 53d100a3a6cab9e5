// Stand-in for the hosting runtime's OAuth service factory: the service reads the signed-in user
// from the current ApiProxy environment and checks no token or scope.
package com.google.appengine.api.oauth;

import com.google.appengine.api.users.User;
import com.google.apphosting.api.ApiProxy;

/**
 * Creates the {@link OAuthService}.
 */
public final class OAuthServiceFactory {
  private OAuthServiceFactory() {
  }

  public static OAuthService getOAuthService() {
    return new OAuthService() {
      @Override
      public User getCurrentUser(String scope) throws OAuthRequestException {
        return new User(signedInEnvironment().getEmail());
      }

      @Override
      public boolean isUserAdmin(String scope) throws OAuthRequestException {
        return signedInEnvironment().isAdmin();
      }
    };
  }

  /**
   * Returns the current environment when a user is signed in to it.
   */
  private static ApiProxy.Environment signedInEnvironment() throws OAuthRequestException {
    ApiProxy.Environment environment = ApiProxy.getCurrentEnvironment();
    if (environment == null || environment.getEmail() == null) {
      throw new OAuthRequestException("Nobody is signed in.");
    }
    return environment;
  }
}
