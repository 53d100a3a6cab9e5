package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;

/**
 * A failed rpc, with the canonical error code that the caller is told.
 */
public class RemoteDatastoreRpcException extends Exception {
  private final Codes.Code errorCode;

  public RemoteDatastoreRpcException(Codes.Code errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Creates an {@link Codes.Code#INVALID_ARGUMENT} exception.
   */
  public RemoteDatastoreRpcException(String message) {
    this(Codes.Code.INVALID_ARGUMENT, message);
  }

  public Codes.Code getErrorCode() {
    return errorCode;
  }
}
