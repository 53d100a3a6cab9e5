// Stand-in for the hosting runtime's ApiProxy: a per-thread environment and a delegate that
// serves the runtime's internal API calls.
package com.google.apphosting.api;

import java.util.concurrent.Future;

/**
 * Holds the current thread's {@link Environment} and hands API calls to the {@link Delegate}.
 */
public class ApiProxy {
  private static final ThreadLocal<Environment> environmentThreadLocal = new ThreadLocal<>();
  private static volatile Delegate delegate;

  private ApiProxy() {
  }

  /**
   * Returns the environment of the current thread, or {@code null} when none is set.
   */
  public static Environment getCurrentEnvironment() {
    return environmentThreadLocal.get();
  }

  /**
   * Sets the environment of the current thread.
   */
  public static void setEnvironmentForCurrentThread(Environment environment) {
    environmentThreadLocal.set(environment);
  }

  /**
   * Sets the delegate that serves every API call.
   */
  public static void setDelegate(Delegate newDelegate) {
    delegate = newDelegate;
  }

  /**
   * Hands an API call to the delegate.
   *
   * @param packageName The API package, e.g. "datastore_v3".
   * @param methodName The method within the package.
   * @param request The serialized request.
   * @return The serialized response, when it is ready.
   */
  public static Future<byte[]> makeAsyncCall(
      String packageName, String methodName, byte[] request) {
    return delegate.makeAsyncCall(packageName, methodName, request);
  }

  /**
   * What the runtime knows of the current request: the app and the signed-in user.
   */
  public interface Environment {
    /** The id of the app that is serving. */
    String getAppId();

    /** The email of the signed-in user, or {@code null} when nobody is signed in. */
    String getEmail();

    /** Whether the signed-in user is an admin of the app. */
    boolean isAdmin();
  }

  /**
   * Serves API calls.
   */
  public interface Delegate {
    /** Serves one call; see {@link ApiProxy#makeAsyncCall}. */
    Future<byte[]> makeAsyncCall(String packageName, String methodName, byte[] request);
  }
}
