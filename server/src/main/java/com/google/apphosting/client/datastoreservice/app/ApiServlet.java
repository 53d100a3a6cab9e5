package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.api.appidentity.AppIdentityService;
import com.google.appengine.api.appidentity.AppIdentityServiceFactory;
import com.google.appengine.api.appidentity.AppIdentityServiceFailureException;
import com.google.appengine.api.oauth.OAuthRequestException;
import com.google.appengine.api.oauth.OAuthService;
import com.google.appengine.api.oauth.OAuthServiceFactory;
import com.google.appengine.api.users.User;
import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.collect.ImmutableMap;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.intern.RemoteDatastoreRpcException;
import com.google.apphosting.client.datastoreservice.intern.RemoteDatastoreRpcHandler;
import com.google.apphosting.client.datastoreservice.intern.RemoteDatastoreRpcService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet accepts authenticated and authorized http POST requests whose
 * body is a serialized protocol buffer encoded in application/x-protobuf.  For
 * each request, this servlet dispatches the request to the matching rpc
 * handler and writes the serialized response proto into the
 * HttpServletResponse output stream (along with an appropriate HTTP status
 * code). The servlet can also process HTTP GET requests, used to determine if
 * the servlet can respond to a datastore request; the HTTP GET request
 * contains no body data, and the appropriate HTTP status code and text are
 * written in the HttpServletResponse output stream.
 *
 * If a request fails, the servlet checks if the original
 * request included the header "X-AppEngine-Datastore-API".
 * If so, the servlet serializes a datastore protocol buffer error message.
 * Otherwise, the servlet serializes an error message in json format.
 */
public class ApiServlet extends HttpServlet {
  private static final Logger logger = Logger.getLogger(ApiServlet.class.getName());
  /**
   * The whole URI must be a slash followed by exactly three slash-free segments, e.g.
   * "/svc/v1/lookup" yields "svc/v1/lookup". A trailing slash or a fourth segment fails the match,
   * while empty segments ("///") still match.
   */
  private static final Pattern URI_PATTERN = Pattern.compile("/([^/]*/[^/]*/[^/]*)");

  /**
   * Header indicating that the http request was from the standard appengine
   * datastore client.  The presence of this header indicates that any error
   * messages should be encoded as a datastore error proto.  Without it, error
   * messages are encoded as HTTP error codes with a json body.
   */
  @VisibleForTesting
  static final String API_HEADER = "X-AppEngine-Datastore-API";

  /**
   * The oauth scope needed to use the service.
   */
  @VisibleForTesting
  static final String OAUTH2_SCOPE = "https://www.googleapis.com/auth/datastore";

  /**
   * The oauth scope code needed to use the service.
   * TODO(user): inject codes into oauth library instead of using contant.
   */
  @VisibleForTesting
  static final String OAUTH2_SCOPE_CODE = "43600";

  private final OAuthService oauthService;
  private final AppIdentityService appIdentityService;
  /**
   * Keys are "name/version/handler". Lookups lower-case the whole matched path, so an entry can be
   * found only if its name and version are lower-case too.
   */
  private final ImmutableMap<String, RemoteDatastoreRpcHandler<?, ?>> rpcHandlerMap;

  /**
   * Creates an ApiServlet with default rpc handlers and oauth services.
   */
  public ApiServlet() {
    this(OAuthServiceFactory.getOAuthService(), AppIdentityServiceFactory.getAppIdentityService());
  }

  /**
   * Constructor to override the oauth library for testing purposes.
   */
  @VisibleForTesting
  ApiServlet(OAuthService oauthService, AppIdentityService appIdentityService) {
    // Needs an ApiProxy environment on the constructing thread to supply the app id.
    this(new RemoteDatastoreRpcService(ApiProxy.getCurrentEnvironment().getAppId()), oauthService,
        appIdentityService);
  }

  /**
   * Constructor to override rpc handlers and the oauth library for testing
   * purposes.
   *
   * <p>Each handler of the service is registered under the lower-cased uri
   * "name/version/handler".
   */
  @VisibleForTesting
  ApiServlet(RemoteDatastoreRpcService remoteDatastoreRpcService, OAuthService oauthService,
      AppIdentityService appIdentityService) {
    ImmutableMap.Builder<String, RemoteDatastoreRpcHandler<?, ?>> rpcHandlerMapBuilder =
        ImmutableMap.builder();
    for (RemoteDatastoreRpcHandler<?, ?> rpcHandler : remoteDatastoreRpcService.getRpcHandlers()) {
      String uri = String.format(
          "%s/%s/%s",
          remoteDatastoreRpcService.getName(),
          remoteDatastoreRpcService.getVersion(),
          rpcHandler.getName().toLowerCase());
      rpcHandlerMapBuilder.put(uri, rpcHandler);
    }
    // Guava's builder rejects duplicate keys at build time, so two handlers whose names differ
    // only in case make construction throw.
    this.rpcHandlerMap = rpcHandlerMapBuilder.build();
    this.oauthService = oauthService;
    this.appIdentityService = appIdentityService;
  }

  /**
   * Expects a HTTP GET request containing no body data, and writes the
   * appropriate HTTP status in the output stream to indicate if the
   * servlet will accept the specified datastore request.
   */
  @Override
  protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    logger.info("ApiServlet GET");

    try {
      // The handler is resolved before authentication, so a malformed or unknown path gets a plain
      // 400 even without credentials. It is also needed because the error response is built by the
      // handler.
      RemoteDatastoreRpcHandler<?, ?> rpcHandler = getHandler(httpRequest.getRequestURI());
      if (!authenticate(httpRequest)) {
        writeErrorResponse(
            rpcHandler,
            httpRequest,
            httpResponse,
            Codes.Code.PERMISSION_DENIED,
            "Unauthorized.");
      } else {
        // GET never reads a body or calls the handler. 200 only means the path resolves and the
        // caller is authorized.
        writeTextResponse(httpResponse, 200, "Valid RPC");
      }
    } catch (IOException e) {
      logger.log(Level.INFO, e.getMessage());
      writeTextResponse(httpResponse, 400, e.getMessage());
    }
  }

  /**
   * Expects a HTTP POST request containing the serialized request protocol
   * buffer data, and writes the serialized response protocol buffer and
   * appropriate HTTP status in the output stream.
   */
  @Override
  public void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
    logger.info("ApiServlet POST");
    RemoteDatastoreRpcHandler<?, ?> rpcHandler;
    try {
      rpcHandler = getHandler(httpRequest.getRequestURI());
    } catch (IOException e) {
      logger.log(Level.INFO, e.getMessage());
      writeTextResponse(httpResponse, 400, e.getMessage());
      return;
    }
    if (!authenticate(httpRequest)) {
      writeErrorResponse(
          rpcHandler,
          httpRequest,
          httpResponse,
          Codes.Code.PERMISSION_DENIED,
          "Unauthorized.");
      return;
    }

    MessageLite response;
    try {
      // IOException here covers reading the body and parsing it as a proto, and both become
      // INVALID_ARGUMENT.
      response = call(rpcHandler, httpRequest);
    } catch (IOException exception) {
      logger.log(Level.INFO, "Exception reading rpc request proto message.", exception);
      writeErrorResponse(
          rpcHandler,
          httpRequest,
          httpResponse,
          Codes.Code.INVALID_ARGUMENT,
          exception.getMessage());
      return;
    } catch (RemoteDatastoreRpcException exception) {
      logger.log(Level.INFO, "Exception executing rpc.", exception);
      writeErrorResponse(
          rpcHandler,
          httpRequest,
          httpResponse,
          exception.getErrorCode(),
          exception.getMessage());
      return;
    }
    // By now status 200 is set and part of the body may already be sent, so a failure is only
    // logged and no error response is attempted.
    try {
      writeResponseProto(response, httpResponse);
    } catch (IOException exception) {
      logger.log(Level.INFO, "Exception sending rpc response proto message.", exception);
    }
  }

  /**
   * Gets the handler for the path of the uri relative to service root.
   *
   * @param uri The uri to get handler for.
   */
  private RemoteDatastoreRpcHandler<?, ?> getHandler(String uri) throws IOException {
    // matches() tests the full request URI, including any context or servlet path, not just a
    // suffix.
    Matcher uriMatcher = URI_PATTERN.matcher(uri);
    if (!uriMatcher.matches()) {
      throw new IOException("Malformed uri: " + uri);
    }
    String methodSpec = uriMatcher.group(1).toLowerCase();
    RemoteDatastoreRpcHandler<?, ?> rpcHandler = rpcHandlerMap.get(methodSpec);
    if (rpcHandler == null) {
      throw new IOException("unknown rpc: " + methodSpec);
    }
    return rpcHandler;
  }

  /**
   * Reads in an request proto from {@code httpRequest}, calls the rpc and
   * returns the result..
   *
   * @param <R> The request type.
   * @param <S> The response type.
   * @throws IOException        Thrown if an error reading {@code httpRequest}.
   */
  private static <R extends MessageLite, S extends MessageLite> S call(
      RemoteDatastoreRpcHandler<R, S> rpcHandler,
      HttpServletRequest httpRequest)
      throws RemoteDatastoreRpcException, IOException {
    // The body is parsed before the handler runs. A parse failure surfaces as IOException, a
    // handler failure as RemoteDatastoreRpcException.
    return rpcHandler.call(
        RemoteDatastoreRpcHandler.CallOptions.DEFAULT,
        readRequestProto(rpcHandler.getParser(), httpRequest));
  }

  /**
   * Tests whether the current user has authorization to perform the call.
   * First, it checks for service account credentials.
   * Then, it checks for admin credentials.
   *
   * @return {@code true} if the user is authenticated and authorized.
   */
  private boolean authenticate(@SuppressWarnings("unused") HttpServletRequest httpRequest) {
    // TODO(user): Handle signed requests.
    try {
      // The app's own service account is accepted first. Any OAuth or app identity failure falls
      // through to the admin check instead of denying.
      User user = oauthService.getCurrentUser(OAUTH2_SCOPE_CODE);
      if (user.getEmail().equals(appIdentityService.getServiceAccountName())) {
        return true;
      }
    } catch (OAuthRequestException e) {
      // fall through
    } catch (AppIdentityServiceFailureException e) {
      // fall through
    }
    // The admin check is tried with the scope code, then with the scope URL only if the first
    // throws. If the second throws, access is denied.
    try {
      return oauthService.isUserAdmin(OAUTH2_SCOPE_CODE);
    } catch (OAuthRequestException e) {
      try {
        return oauthService.isUserAdmin(OAUTH2_SCOPE);
      } catch (OAuthRequestException e1) {
        return false;
      }
    }
  }

  /**
   * Writes the given protobuf to the {@code httpResponse} outputstream.
   *
   * <p>This method sets the content type and status.
   *
   * @param protoResponse The protobuf to write to the outputstream.
   * @param httpResponse The outputstream to write to.
   * @throws IOException If there are any errors or exceptions.
   */
  private static void writeResponseProto(
      MessageLite protoResponse,
      HttpServletResponse httpResponse)
      throws IOException {
    // Status and content type must be set before the body is written, since writing can commit the
    // headers.
    httpResponse.setStatus(HttpServletResponse.SC_OK);
    httpResponse.setContentType("application/x-protobuf");
    OutputStream outputStream = null;
    try {
      outputStream = httpResponse.getOutputStream();
      protoResponse.writeTo(outputStream);
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  /**
   * Reads an {@code R} out of the input stream in {@code httpRequest}.
   *
   * @param <R> The proto to read the request as.
   * @param parser The parser to parse the request with.
   * @param httpRequest The source of the request.
   * @return The request.
   */
  private static <R extends MessageLite> R readRequestProto(
      Parser<R> parser,
      HttpServletRequest httpRequest)
      throws IOException {
    InputStream inputStream = null;
    try {
      inputStream = httpRequest.getInputStream();
      // The parser consumes the stream to its end. A failure to close afterwards is only logged,
      // so a parsed request is still returned.
      R requestProto = parser.parseFrom(inputStream);
      return requestProto;
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException exception) {
          logger.log(Level.INFO, "Exception at end of reading rpc request proto message.",
              exception);
        }
      }
    }
  }

  /**
   * Create and error and write it to the {@code httpResponse}.
   *
   * @param httpRequest The request to read the message headers from.
   * @param httpResponse The response to write the error to..
   * @param errorCode The error code.
   * @param errorMessage A message describing the error.
   */
  private static void writeErrorResponse(
      RemoteDatastoreRpcHandler<?, ?> rpcHandler,
      HttpServletRequest httpRequest,
      HttpServletResponse httpResponse,
      Codes.Code errorCode,
      String errorMessage) {
    logger.log(Level.SEVERE, errorCode.toString() + ": " + errorMessage);
    int httpErrorCode;
    // Any value of the header, even empty, selects the proto error. That error is sent with HTTP
    // 200 through writeResponseProto, so the code travels only inside the error header.
    if (httpRequest.getHeader(API_HEADER) != null) {
      try {
        writeResponseProto(rpcHandler.makeError(errorCode, errorMessage), httpResponse);
      } catch (IOException exception) {
        logger.log(Level.INFO, "IO Exception sending rpc error proto message", exception);
      }
    } else {
      // httpErrorCode is assigned only on this path, and codes not listed become 500.
      switch (errorCode) {
        case INVALID_ARGUMENT:
          httpErrorCode = 400;
          break;
        case PERMISSION_DENIED:
          httpErrorCode = 403;
          break;
        case RESOURCE_EXHAUSTED:
          httpErrorCode = 402;
          break;
        case FAILED_PRECONDITION:
          httpErrorCode = 412;
          break;
        case ABORTED:
          httpErrorCode = 409;
          break;
        case DEADLINE_EXCEEDED:
          httpErrorCode = 403;
          break;
        case UNAVAILABLE:
          httpErrorCode = 503;
          break;
        default:
          httpErrorCode = 500;
          break;
      }
      // The message appears twice, as the entry's message and the top-level message, and "code"
      // repeats the HTTP status.
      String errorBody = String.format(
          ""
          + "{\n"
          + "  \"error\": {\n"
          + "    \"errors\": [\n"
          + "     {\n"
          + "       \"domain\": \"global\",\n"
          + "       \"reason\": \"%s\",\n"
          + "       \"message\": \"%s\"\n"
          + "     }\n"
          + "    ],\n"
          + "    \"code\": %d,\n"
          + "    \"message\": \"%s\"\n"
          + " }\n"
          + "}\n",
          errorCode.toString(),
          errorMessage,
          httpErrorCode,
          errorMessage);
      writeTextResponse(httpResponse, httpErrorCode, errorBody);
    }
  }

  /**
   * Output text message in the specified output stream along with the
   * given HTTP status code.
   */
  private static void writeTextResponse(
      HttpServletResponse httpResponse,
      int httpStatusCode, String message) {
    // Status is set before the stream is opened. IOExceptions are only logged, so callers never
    // see a failed write.
    httpResponse.setStatus(httpStatusCode);
    httpResponse.setContentType("text/plain");
    ServletOutputStream outputStream = null;
    try {
      try {
        outputStream = httpResponse.getOutputStream();
        outputStream.print(message);
      } finally {
        if (outputStream != null) {
          outputStream.close();
        }
      }
    } catch (IOException exception) {
      logger.log(Level.INFO, "IO Exception sending error text", exception);
    }
  }
}
