/*
 * Exercises GetHandler against an InMemoryDatastore behind a recording ApiProxy delegate. The
 * delegate parses each intern V4 Get request to note its key count and read options before passing
 * it on, so tests can check how a lookup was split and what each batch carried. The tests cover
 * batching of large lookups, deferral of entities that would push the response past the
 * CallOptions byte limit, refusal of requests whose keys alone exceed it, and that every requested
 * key comes back either found or deferred.
 */
package com.google.apphosting.client.datastoreservice.intern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.Value;
import com.google.apphosting.datastore.InMemoryDatastore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests how {@link GetHandler} splits lookups and keeps responses within their byte limit.
 */
public class GetHandlerTest {
  private static final String APP_ID = "test-app";

  private InMemoryDatastore datastore;
  /** The number of keys of each intern Get request, in the order sent. */
  private List<Integer> internRequestSizes;
  /** The read options of each intern Get request, in the order sent. */
  private List<DatastoreV4.ReadOptions> internReadOptions;
  private GetHandler getHandler;

  @Before
  public void setUp() {
    datastore = new InMemoryDatastore();
    internRequestSizes = new ArrayList<>();
    internReadOptions = new ArrayList<>();
    ApiProxy.setDelegate((packageName, methodName, request) -> {
      try {
        DatastoreV4.GetRequest internRequest = DatastoreV4.GetRequest.parseFrom(request);
        internRequestSizes.add(internRequest.getKeyCount());
        internReadOptions.add(internRequest.getReadOptions());
      } catch (IOException e) {
        throw new AssertionError(e);
      }
      // Forwarding to the real datastore keeps the responses genuine while the lists above record
      // the traffic.
      return datastore.makeAsyncCall(packageName, methodName, request);
    });
    getHandler = new GetHandler(new EntityV4Normalizer(APP_ID), new EntityWrapperTranslator(),
        new InternDatastoreRpcService());
  }

  @Test
  public void keysGoOutAtMostAThousandAtATime() throws RemoteDatastoreRpcException {
    DatastoreServiceRpcProto.GetRequest request = storeEntities(2500, 10).toBuilder()
        .setReadOptions(DatastoreServiceRpcProto.ReadOptions.newBuilder()
            .setReadConsistency(DatastoreServiceRpcProto.ReadOptions.ReadConsistency.STRONG))
        .build();
    DatastoreServiceRpcProto.GetResponse response =
        getHandler.call(RemoteDatastoreRpcHandler.CallOptions.DEFAULT, request);

    // The 2500 keys go out in batches of at most 1000: 1000, 1000, then the remaining 500.
    assertEquals(List.of(1000, 1000, 500), internRequestSizes);
    assertEquals(2500, response.getFoundCount());
    // Every intern request carries the read options of the lookup.
    DatastoreV4.ReadOptions strong = DatastoreV4.ReadOptions.newBuilder()
        .setReadConsistency(DatastoreV4.ReadOptions.ReadConsistency.STRONG).build();
    // The API's STRONG consistency must be translated into the V4 read options of each batch, not
    // only the first.
    assertEquals(List.of(strong, strong, strong), internReadOptions);
  }

  @Test
  public void entitiesPastTheByteBudgetAreDeferred() throws RemoteDatastoreRpcException {
    DatastoreServiceRpcProto.GetRequest request = storeEntities(3, 10);
    // Id 1 maps to key id 1001, the same as the second stored entity, so this replaces that entity
    // with one holding a 2000-character string.
    Entity large = entity(1, 2000);
    datastore.put(large);
    // The test counts each key as its serialized size plus 10 bytes; ids 1000 to 1002 take the
    // same number of bytes, so one key's size serves for all three.
    int keyBytes = 3 * (request.getKey(0).getSerializedSize() + 10);

    DatastoreServiceRpcProto.GetResponse response =
        getHandler.call(new RemoteDatastoreRpcHandler.CallOptions(keyBytes + 1000), request);

    assertEquals(2, response.getFoundCount());
    assertEquals(List.of(large.getKey()), response.getDeferredList());

    internRequestSizes.clear();
    RemoteDatastoreRpcException tooManyKeys = assertThrows(RemoteDatastoreRpcException.class,
        () -> getHandler.call(new RemoteDatastoreRpcHandler.CallOptions(keyBytes - 1), request));
    assertEquals(Codes.Code.INVALID_ARGUMENT, tooManyKeys.getErrorCode());
    assertEquals(List.of(), internRequestSizes);
  }

  @Test
  public void keysInFlightWhenTheBudgetRunsOutAreDeferred() throws RemoteDatastoreRpcException {
    DatastoreServiceRpcProto.GetRequest request = storeEntities(2500, 200);
    int keyBytes = 2500 * (request.getKey(0).getSerializedSize() + 10);

    DatastoreServiceRpcProto.GetResponse response =
        getHandler.call(new RemoteDatastoreRpcHandler.CallOptions(keyBytes + 100_000), request);

    Set<Key> answeredKeys = new HashSet<>(response.getDeferredList());
    for (DatastoreServiceRpcProto.EntityResult found : response.getFoundList()) {
      answeredKeys.add(found.getEntity().getKey());
    }
    assertEquals(2500, response.getFoundCount() + response.getDeferredCount());
    assertEquals(new HashSet<>(request.getKeyList()), answeredKeys);
  }

  /**
   * Stores {@code count} entities with a string of {@code valueLength} characters and returns a
   * request for their keys.
   */
  private DatastoreServiceRpcProto.GetRequest storeEntities(int count, int valueLength) {
    DatastoreServiceRpcProto.GetRequest.Builder request =
        DatastoreServiceRpcProto.GetRequest.newBuilder();
    for (int i = 0; i < count; i++) {
      Entity entity = entity(i, valueLength);
      datastore.put(entity);
      request.addKey(entity.getKey());
    }
    return request.build();
  }

  private static Entity entity(int id, int valueLength) {
    Entity.Builder entity = Entity.newBuilder();
    entity.getKeyBuilder().getPartitionIdBuilder().setDatasetId(APP_ID);
    // The dataset id is set so the keys are already normalized and compare equal to the keys the
    // handler returns.
    entity.getKeyBuilder().addPathElementBuilder().setKind("Book").setId(id + 1000);
    entity.addPropertyBuilder().setName("text")
        .setValue(Value.newBuilder().setStringValue("x".repeat(valueLength)));
    return entity.build();
  }
}
