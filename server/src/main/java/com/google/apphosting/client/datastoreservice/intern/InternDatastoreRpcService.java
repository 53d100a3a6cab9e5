package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Calls the intern datastore through {@link ApiProxy}.
 */
public class InternDatastoreRpcService {
  /**
   * Creates the specification of an intern rpc.
   *
   * @param packageName The ApiProxy package, e.g. "datastore_v3".
   * @param methodName The method within the package.
   * @param parser The parser of the rpc's response.
   */
  public static <S extends MessageLite> RpcSpec<S> createRpcSpec(
      String packageName, String methodName, Parser<S> parser) {
    return new RpcSpec<>(packageName, methodName, parser);
  }

  /**
   * Sends the request at once and returns the response to come.
   */
  public <S extends MessageLite> ResponseFutureWrapper<S> call(
      RpcSpec<S> rpcSpec, MessageLite request) {
    return new ResponseFutureWrapper<>(
        rpcSpec.parser,
        ApiProxy.makeAsyncCall(rpcSpec.packageName, rpcSpec.methodName, request.toByteArray()));
  }

  /**
   * An intern rpc: where it is sent and how its response is parsed.
   *
   * @param <S> The response type.
   */
  public static class RpcSpec<S extends MessageLite> {
    private final String packageName;
    private final String methodName;
    private final Parser<S> parser;

    private RpcSpec(String packageName, String methodName, Parser<S> parser) {
      this.packageName = packageName;
      this.methodName = methodName;
      this.parser = parser;
    }
  }

  /**
   * The response of an intern rpc in flight.
   *
   * @param <S> The response type.
   */
  public static class ResponseFutureWrapper<S extends MessageLite> {
    private final Parser<S> parser;
    private final Future<byte[]> responseFuture;

    private ResponseFutureWrapper(Parser<S> parser, Future<byte[]> responseFuture) {
      this.parser = parser;
      this.responseFuture = responseFuture;
    }

    /**
     * Waits for the response and parses it.
     *
     * @throws RemoteDatastoreRpcException An {@link Codes.Code#INTERNAL} error if the rpc failed.
     */
    public S getResponse() throws RemoteDatastoreRpcException {
      try {
        return parser.parseFrom(responseFuture.get());
      } catch (ExecutionException e) {
        throw new RemoteDatastoreRpcException(Codes.Code.INTERNAL, e.getCause().getMessage());
      } catch (InterruptedException | InvalidProtocolBufferException e) {
        throw new RemoteDatastoreRpcException(Codes.Code.INTERNAL, e.getMessage());
      }
    }
  }
}
