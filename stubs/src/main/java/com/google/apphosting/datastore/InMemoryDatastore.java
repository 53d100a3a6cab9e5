// Stand-in for the internal datastore: an ApiProxy delegate that keeps entities in memory and
// serves the v4 Get and v3 AllocateIds calls.
package com.google.apphosting.datastore;

import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.DatastorePb;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.storage.onestore.v3.OnestoreEntity.Reference;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Serves the internal datastore calls from entities held in memory. Any call other than
 * "datastore_v4/Get" and "datastore_v3/AllocateIds" fails.
 */
public class InMemoryDatastore implements ApiProxy.Delegate {
  private final Map<Key, Entity> entities = new HashMap<>();
  /** The next id to allocate, by model key. */
  private final Map<Reference, Long> nextIds = new HashMap<>();

  /**
   * Stores the entity under its key, replacing any entity stored there.
   */
  public synchronized void put(Entity entity) {
    entities.put(entity.getKey(), entity);
  }

  /**
   * Serves the call at once; the future holds its response or its failure.
   */
  @Override
  public Future<byte[]> makeAsyncCall(String packageName, String methodName, byte[] request) {
    CompletableFuture<byte[]> response = new CompletableFuture<>();
    try {
      response.complete(call(packageName + "/" + methodName, request));
    } catch (IOException | RuntimeException e) {
      response.completeExceptionally(e);
    }
    return response;
  }

  private synchronized byte[] call(String method, byte[] request) throws IOException {
    switch (method) {
      case "datastore_v4/Get":
        return get(DatastoreV4.GetRequest.parseFrom(request)).toByteArray();
      case "datastore_v3/AllocateIds":
        return allocateIds(DatastorePb.AllocateIdsRequest.PARSER.parseFrom(request)).toByteArray();
      default:
        throw new IllegalArgumentException("Unknown call: " + method);
    }
  }

  /**
   * Returns each key's stored entity as found, or the key alone as missing.
   */
  private DatastoreV4.GetResponse get(DatastoreV4.GetRequest request) {
    DatastoreV4.GetResponse.Builder response = DatastoreV4.GetResponse.newBuilder();
    for (Key key : request.getKeyList()) {
      Entity entity = entities.get(key);
      if (entity != null) {
        response.addFoundBuilder().setEntity(entity);
      } else {
        response.addMissingBuilder().getEntityBuilder().setKey(key);
      }
    }
    return response.build();
  }

  /**
   * Allocates the next {@code size} ids of the request's model key, starting from 1.
   */
  private DatastorePb.AllocateIdsResponse allocateIds(DatastorePb.AllocateIdsRequest request) {
    long start = nextIds.getOrDefault(request.getModelKey(), 1L);
    nextIds.put(request.getModelKey(), start + request.getSize());
    return new DatastorePb.AllocateIdsResponse()
        .setStart(start)
        .setEnd(start + request.getSize() - 1);
  }
}
