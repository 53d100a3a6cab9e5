/*
 * Checks that AllocateIdsHandler refuses, with INVALID_ARGUMENT, any request that holds a complete
 * key (named or numbered) or a key with no path at all. It does so before calling the intern
 * datastore, so the valid incomplete key in the same request gets no id either.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.EntityV4.Key;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Tests the keys that {@link AllocateIdsHandler} refuses.
 */
public class AllocateIdsHandlerTest {
  @Test
  public void completeOrEmptyKeysFailWithNothingAllocated() {
    List<String> internCalls = new ArrayList<>();
    // Any intern call is both recorded and failed, so an empty list at the end proves that none
    // was made.
    ApiProxy.setDelegate((packageName, methodName, request) -> {
      internCalls.add(methodName);
      throw new AssertionError("Nothing may be allocated.");
    });
    AllocateIdsHandler handler =
        new AllocateIdsHandler(new EntityV4Normalizer("test-app"), new InternDatastoreRpcService());
    Key incomplete = Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind("Book"))
        .build();
    Key named = incomplete.toBuilder().setPathElement(0,
        Key.PathElement.newBuilder().setKind("Book").setName("moby")).build();
    Key numbered = incomplete.toBuilder().setPathElement(0,
        Key.PathElement.newBuilder().setKind("Book").setId(7)).build();

    // The incomplete key comes first in each request, so the bad second key must be caught before
    // anything is allocated for the first.
    for (Key bad : List.of(named, numbered, Key.getDefaultInstance())) {
      RemoteDatastoreRpcException exception = assertThrows(RemoteDatastoreRpcException.class,
          () -> handler.call(RemoteDatastoreRpcHandler.CallOptions.DEFAULT,
              DatastoreServiceRpcProto.AllocateIdsRequest.newBuilder()
                  .addKey(incomplete).addKey(bad).build()));
      assertEquals(Codes.Code.INVALID_ARGUMENT, exception.getErrorCode());
    }
    assertEquals(List.of(), internCalls);
  }
}
