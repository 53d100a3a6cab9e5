/*
 * Drives ApiServlet end to end with mocked servlet request and response objects, while an
 * InMemoryDatastore serves as the ApiProxy delegate so the rpcs reach real storage. setUp installs
 * the datastore, signs in as the app's service account and captures everything written to the
 * response stream in responseBody. post resets that buffer before each call, so a test sees only
 * the latest body, and signIn swaps the thread's environment mid-test to change who is calling.
 * The tests cover lookup, allocateIds, the GET probe, access checks and how failures surface, both
 * as HTTP statuses and as error headers inside the response proto.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.google.appengine.api.appidentity.AppIdentityServiceFactory;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.InMemoryDatastore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs the rpcs through {@link ApiServlet} as the host builds it, on the in-memory datastore.
 */
public class ApiServletTest {
  private static final String APP_ID = "test-app";
  /**
   * The default caller is not an admin, so the tests that pass under it show that the service
   * account alone is let in.
   */
  private static final String SERVICE_ACCOUNT =
      APP_ID + AppIdentityServiceFactory.SERVICE_ACCOUNT_DOMAIN;

  private InMemoryDatastore datastore;
  private ApiServlet servlet;
  private HttpServletResponse httpResponse;
  private ByteArrayOutputStream responseBody;

  @Before
  public void setUp() throws IOException {
    datastore = new InMemoryDatastore();
    // The in-memory datastore answers every ApiProxy call, so entities put directly here are what
    // the servlet's lookups find.
    ApiProxy.setDelegate(datastore);
    signIn(SERVICE_ACCOUNT, false);
    servlet = new ApiServlet();
    httpResponse = mock(HttpServletResponse.class);
    responseBody = new ByteArrayOutputStream();
    // Each byte written goes to responseBody, which post returns and the tests read back.
    when(httpResponse.getOutputStream()).thenReturn(new ServletOutputStream() {
      @Override
      public void write(int b) {
        responseBody.write(b);
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setWriteListener(WriteListener writeListener) {
      }
    });
  }

  @Test
  public void lookupReturnsFoundAndMissingEntities() throws IOException {
    // The stored entities need normalized keys because the servlet fills in the app id on request
    // keys that lack a dataset id, and the request below sends the bare keys.
    Entity book = Entity.newBuilder().setKey(normalized(key("Book", "moby"))).build();
    Entity author = Entity.newBuilder().setKey(normalized(key("Author", "melville"))).build();
    datastore.put(book);
    datastore.put(author);

    DatastoreServiceRpcProto.GetResponse response = DatastoreServiceRpcProto.GetResponse.parseFrom(
        post("/datastore/v1/lookup", null, DatastoreServiceRpcProto.GetRequest.newBuilder()
            .addKey(key("Book", "moby"))
            .addKey(key("Book", "walden"))
            .addKey(key("Author", "melville"))
            .build().toByteArray()));

    verify(httpResponse).setStatus(200);
    assertEquals(2, response.getFoundCount());
    assertEquals(book, response.getFound(0).getEntity());
    assertEquals(author, response.getFound(1).getEntity());
    assertEquals(1, response.getMissingCount());
    // The missing result comes back with the normalized key, not the key as sent.
    assertEquals(normalized(key("Book", "walden")), response.getMissing(0).getEntity().getKey());
    assertEquals(0, response.getDeferredCount());
  }

  @Test
  public void allocateIdsNumbersEachGroupOnItsOwn() throws IOException {
    // A Child element with neither id nor name under a named Parent makes an incomplete key whose
    // group is Parent/p, separate from the root-level Book keys.
    Key.Builder child = key("Parent", "p").toBuilder();
    child.addPathElementBuilder().setKind("Child");
    byte[] request = DatastoreServiceRpcProto.AllocateIdsRequest.newBuilder()
        .addKey(child)
        .addKey(incompleteKey("Book"))
        .addKey(child)
        .addKey(incompleteKey("Book"))
        .build().toByteArray();
    DatastoreServiceRpcProto.AllocateIdsResponse response =
        DatastoreServiceRpcProto.AllocateIdsResponse.parseFrom(
            post("/datastore/v1/allocateIds", null, request));

    // The keys alternate child, book, child, book, and each group counts from 1 on its own, so the
    // ids in request order are 1, 1, 2, 2.
    assertEquals(List.of(1L, 1L, 2L, 2L), allocatedIds(response));
    assertEquals("Child", response.getKey(0).getPathElement(1).getKind());
    assertEquals("p", response.getKey(0).getPathElement(0).getName());

    // A second call goes on from where each group's range stopped.
    assertEquals(List.of(3L, 3L, 4L, 4L), allocatedIds(
        DatastoreServiceRpcProto.AllocateIdsResponse.parseFrom(
            post("/datastore/v1/allocateIds", null, request))));
  }

  /** Returns the id of each key in {@code response}, checking that it names the app's dataset. */
  private static List<Long> allocatedIds(DatastoreServiceRpcProto.AllocateIdsResponse response) {
    List<Long> ids = new ArrayList<>();
    for (Key key : response.getKeyList()) {
      assertEquals(APP_ID, key.getPartitionId().getDatasetId());
      // The allocated id sits on the last path element; the earlier elements are the ancestors.
      ids.add(key.getPathElement(key.getPathElementCount() - 1).getId());
    }
    return ids;
  }

  @Test
  public void getTellsWhetherTheRpcIsValid() throws IOException {
    // The uppercase LOOKUP is still accepted, so the rpc name is matched without regard to case.
    servlet.doGet(request("/datastore/v1/LOOKUP", null, new byte[0]), httpResponse);
    verify(httpResponse).setStatus(200);
    assertEquals("Valid RPC", responseBody.toString());

    responseBody.reset();
    servlet.doGet(request("/datastore/v1/commit", null, new byte[0]), httpResponse);
    verify(httpResponse).setStatus(400);
    // The message names the uri without its leading slash.
    assertEquals("unknown rpc: datastore/v1/commit", responseBody.toString());
  }

  @Test
  public void onlyTheServiceAccountAndAdminsMayCall() throws IOException {
    byte[] lookup = DatastoreServiceRpcProto.GetRequest.newBuilder()
        .addKey(key("Book", "moby")).build().toByteArray();
    // This caller is neither the service account nor an admin, so the call is refused.
    signIn("someone@example.com", false);
    post("/datastore/v1/lookup", null, lookup);
    verify(httpResponse).setStatus(403);
    assertTrue(responseBody.toString().contains("\"reason\": \"PERMISSION_DENIED\""));
    assertTrue(responseBody.toString().contains("\"code\": 403"));

    // With the API header present, even when empty, the refusal comes back as a response proto
    // whose header holds the error instead of the JSON body.
    DatastoreServiceRpcProto.GetResponse denied = DatastoreServiceRpcProto.GetResponse.parseFrom(
        post("/datastore/v1/lookup", "", lookup));
    assertEquals(7, denied.getHeader().getErrorCode());
    assertEquals("Unauthorized.", denied.getHeader().getErrorMessage());

    // An admin passes although the email is not the service account; the key was never stored, so
    // it comes back missing.
    signIn("admin@example.com", true);
    assertEquals(1, DatastoreServiceRpcProto.GetResponse.parseFrom(
        post("/datastore/v1/lookup", null, lookup)).getMissingCount());
  }

  @Test
  public void failuresBecomeErrorCodes() throws IOException {
    // Without the API header, an unparsable body yields a 400 with a JSON error reason.
    post("/datastore/v1/lookup", null, "not a proto".getBytes());
    verify(httpResponse).setStatus(400);
    assertTrue(responseBody.toString().contains("\"reason\": \"INVALID_ARGUMENT\""));

    // Every intern call now fails its future; getResponse turns the resulting ExecutionException
    // into an INTERNAL error that carries the cause's message, which the header then shows.
    ApiProxy.setDelegate((packageName, methodName, request) ->
        CompletableFuture.failedFuture(new IOException("datastore down")));
    DatastoreServiceRpcProto.GetResponse failed = DatastoreServiceRpcProto.GetResponse.parseFrom(
        post("/datastore/v1/lookup", "", DatastoreServiceRpcProto.GetRequest.newBuilder()
            .addKey(key("Book", "moby")).build().toByteArray()));
    assertEquals(13, failed.getHeader().getErrorCode());
    assertEquals("datastore down", failed.getHeader().getErrorMessage());
  }

  private static void signIn(String email, boolean admin) {
    ApiProxy.Environment environment = mock(ApiProxy.Environment.class);
    when(environment.getAppId()).thenReturn(APP_ID);
    when(environment.getEmail()).thenReturn(email);
    when(environment.isAdmin()).thenReturn(admin);
    ApiProxy.setEnvironmentForCurrentThread(environment);
  }

  /**
   * Posts {@code body} to {@code uri} and returns the response body.
   *
   * @param apiHeader The value of the API header, or {@code null} to send none.
   */
  private byte[] post(String uri, String apiHeader, byte[] body) throws IOException {
    // Resetting first makes the returned bytes hold only this call's response.
    responseBody.reset();
    servlet.doPost(request(uri, apiHeader, body), httpResponse);
    return responseBody.toByteArray();
  }

  private static HttpServletRequest request(String uri, String apiHeader, byte[] body)
      throws IOException {
    HttpServletRequest httpRequest = mock(HttpServletRequest.class);
    when(httpRequest.getRequestURI()).thenReturn(uri);
    // Returning null here models a request that sends no API header.
    when(httpRequest.getHeader(ApiServlet.API_HEADER)).thenReturn(apiHeader);
    ByteArrayInputStream input = new ByteArrayInputStream(body);
    when(httpRequest.getInputStream()).thenReturn(new ServletInputStream() {
      @Override
      public int read() {
        return input.read();
      }

      @Override
      public boolean isFinished() {
        // Reports the stream as finished once every byte of the body has been read.
        return input.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(ReadListener readListener) {
      }
    });
    return httpRequest;
  }

  private static Key key(String kind, String name) {
    return Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind(kind).setName(name))
        .build();
  }

  private static Key incompleteKey(String kind) {
    return Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind(kind)).build();
  }

  /**
   * Mirrors EntityV4Normalizer: a key without a dataset id gets the app id.
   */
  private static Key normalized(Key key) {
    Key.Builder keyBuilder = key.toBuilder();
    keyBuilder.getPartitionIdBuilder().setDatasetId(APP_ID);
    return keyBuilder.build();
  }
}
