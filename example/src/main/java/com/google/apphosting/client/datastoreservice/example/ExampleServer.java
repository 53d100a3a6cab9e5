package com.google.apphosting.client.datastoreservice.example;

import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.app.ApiServlet;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.InMemoryDatastore;

import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves {@link ApiServlet} at "/*" on 127.0.0.1, doing the part of its host: the in-memory
 * datastore serves the ApiProxy calls, and each request runs in an environment for the app whose
 * signed-in user is the email of an "Authorization: Bearer EMAIL" header, a stand-in for OAuth
 * that checks no token.
 */
public class ExampleServer {
  private static final String BEARER_PREFIX = "Bearer ";

  /**
   * Starts the server.
   *
   * @param args The port, the app id, the seed file (a {@link DatastoreV4.GetResponse} in text
   *     format whose found entities are stored) and the admins' emails.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: ExampleServer PORT APP_ID SEED_FILE [ADMIN_EMAIL...]");
      System.exit(2);
    }
    String appId = args[1];
    Set<String> admins = new HashSet<>(Arrays.asList(args).subList(3, args.length));
    ApiProxy.setDelegate(seededDatastore(args[2]));

    ApiProxy.setEnvironmentForCurrentThread(environment(appId, null, false));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new ApiServlet()), "/*");

    HandlerWrapper signIn = new HandlerWrapper() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {
        String authorization = request.getHeader("Authorization");
        String email = authorization != null && authorization.startsWith(BEARER_PREFIX)
            ? authorization.substring(BEARER_PREFIX.length()) : null;
        ApiProxy.setEnvironmentForCurrentThread(
            environment(appId, email, email != null && admins.contains(email)));
        super.handle(target, baseRequest, request, response);
      }
    };
    signIn.setHandler(context);
    Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
    server.setHandler(signIn);
    server.start();
    server.join();
  }

  /**
   * Returns an in-memory datastore that holds the found entities of the seed file.
   */
  private static InMemoryDatastore seededDatastore(String seedFile) throws IOException {
    DatastoreV4.GetResponse.Builder seed = DatastoreV4.GetResponse.newBuilder();
    try (Reader reader = Files.newBufferedReader(Paths.get(seedFile))) {
      TextFormat.merge(reader, seed);
    }
    InMemoryDatastore datastore = new InMemoryDatastore();
    for (DatastoreV4.EntityResult result : seed.getFoundList()) {
      datastore.put(result.getEntity());
    }
    return datastore;
  }

  private static ApiProxy.Environment environment(String appId, String email, boolean admin) {
    return new ApiProxy.Environment() {
      @Override
      public String getAppId() {
        return appId;
      }

      @Override
      public String getEmail() {
        return email;
      }

      @Override
      public boolean isAdmin() {
        return admin;
      }
    };
  }
}
