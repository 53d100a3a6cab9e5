package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;

/**
 * Serves one API rpc by calling the intern datastore.
 *
 * @param <R> The request type.
 * @param <S> The response type.
 */
public abstract class RemoteDatastoreRpcHandler<R extends MessageLite, S extends MessageLite> {
  protected final InternDatastoreRpcService internDatastoreRpcService;

  /**
   * @param internDatastoreRpcService The service through which the intern datastore is called.
   */
  protected RemoteDatastoreRpcHandler(InternDatastoreRpcService internDatastoreRpcService) {
    this.internDatastoreRpcService = internDatastoreRpcService;
  }

  /**
   * Returns the rpc's name, the last segment of its uri.
   */
  public abstract String getName();

  /**
   * Returns the parser of the rpc's request.
   */
  public abstract Parser<R> getParser();

  /**
   * Serves the request.
   *
   * @throws RemoteDatastoreRpcException If the rpc fails.
   */
  public abstract S call(CallOptions options, R request) throws RemoteDatastoreRpcException;

  /**
   * Returns a response that holds just the error.
   */
  public abstract S makeError(Codes.Code errorCode, String message);

  /**
   * Returns a response header that holds the error code's number and the message.
   */
  protected static DatastoreServiceRpcProto.ResponseHeader makeErrorHeader(
      Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.ResponseHeader.newBuilder()
        .setErrorCode(errorCode.getNumber())
        .setErrorMessage(message)
        .build();
  }

  /**
   * Options of a call.
   */
  public static class CallOptions {
    /**
     * Allows responses of up to 4 MiB.
     */
    public static final CallOptions DEFAULT = new CallOptions(4 * 1024 * 1024);

    private final int maxResponseBytes;

    @VisibleForTesting
    CallOptions(int maxResponseBytes) {
      this.maxResponseBytes = maxResponseBytes;
    }

    /**
     * Returns the most bytes that the serialized response may take.
     */
    public int getMaxResponseBytes() {
      return maxResponseBytes;
    }
  }
}
