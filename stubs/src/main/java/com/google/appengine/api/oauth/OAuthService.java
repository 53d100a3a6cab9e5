// Stand-in for the hosting runtime's OAuth service.
package com.google.appengine.api.oauth;

import com.google.appengine.api.users.User;

/**
 * Tells who made the current request through OAuth.
 */
public interface OAuthService {
  /**
   * Returns the user signed in for {@code scope}.
   *
   * @throws OAuthRequestException If nobody is signed in.
   */
  User getCurrentUser(String scope) throws OAuthRequestException;

  /**
   * Tells whether the user signed in for {@code scope} is an admin of the app.
   *
   * @throws OAuthRequestException If nobody is signed in.
   */
  boolean isUserAdmin(String scope) throws OAuthRequestException;
}
