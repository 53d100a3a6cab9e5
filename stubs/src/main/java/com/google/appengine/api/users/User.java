// Stand-in for the hosting runtime's signed-in user.
package com.google.appengine.api.users;

/**
 * A signed-in user, known by email.
 */
public class User {
  private final String email;

  public User(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
