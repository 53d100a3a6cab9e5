/*
 * Assigns numeric ids to the incomplete keys of an allocateIds request. call first checks every
 * key, then groupKeys normalizes each key, copies it into the response builder and groups those
 * response key builders by an intern Reference built from the key's partition and, for
 * multi-element paths, its first path element. callAllocateIds sends one datastore_v3 AllocateIds
 * request per distinct reference, all before any response is awaited. call then waits on each and
 * writes consecutive ids from the returned range into that group's builders.
 */
package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.collect.ArrayListMultimap;
import com.google.appengine.repackaged.com.google.common.collect.Iterables;
import com.google.appengine.repackaged.com.google.common.collect.Maps;
import com.google.appengine.repackaged.com.google.common.collect.Multimap;
import com.google.appengine.repackaged.com.google.common.collect.Multiset;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.DatastorePb;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.storage.onestore.v3.OnestoreEntity.Path;
import com.google.storage.onestore.v3.OnestoreEntity.Reference;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A handler for allocateIds API calls.
 */
class AllocateIdsHandler
    extends RemoteDatastoreRpcHandler<
    DatastoreServiceRpcProto.AllocateIdsRequest,
    DatastoreServiceRpcProto.AllocateIdsResponse> {
  /**
   * Spec for the intern v3 AllocateIds call; its responses are parsed with the v3
   * AllocateIdsResponse parser.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastorePb.AllocateIdsResponse>
      INTERN_RPC_SPEC = InternDatastoreRpcService.createRpcSpec(
          "datastore_v3",
          "AllocateIds",
          DatastorePb.AllocateIdsResponse.PARSER);

  private final EntityV4Normalizer entityNormalizer;

  /**
   * Creates a allocateIds handler.
   *
   * @param entityNormalizer The entity normalizer for normalizing keys.
   * @param internDatastoreRpcService See {@link RemoteDatastoreRpcHandler}
   *   constructor.
   */
  public AllocateIdsHandler(
      EntityV4Normalizer entityNormalizer,
      InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
  }

  /**
   * @see RemoteDatastoreRpcHandler#getName()
   */
  @Override
  public String getName() {
    return "allocateIds";
  }

  /**
   * @see RemoteDatastoreRpcHandler#getParser()
   */
  @Override
  public Parser<DatastoreServiceRpcProto.AllocateIdsRequest> getParser() {
    return DatastoreServiceRpcProto.AllocateIdsRequest.PARSER;
  }

  /**
   * Each builder comes from resp.addKeyBuilder, so ids set on it later change the response in
   * place, and response keys keep request order. Keys whose built references are equal land in the
   * same group.
   */
  private Multimap<Reference, Key.Builder> groupKeys(
      List<Key> keys,
      DatastoreServiceRpcProto.AllocateIdsResponse.Builder resp) {
    Multimap<Reference, Key.Builder> groupedKeys = ArrayListMultimap.create();
    for (Key key : keys) {
      key = entityNormalizer.normalizeKey(key);
      Reference idKey = new Reference();
      // The builder starts as a copy of the normalized key, not the key as sent.
      Key.Builder keyBuilder = resp.addKeyBuilder().mergeFrom(key);
      if (keyBuilder.getPartitionIdOrBuilder().hasDatasetId()) {
        idKey.setApp(keyBuilder.getPartitionIdOrBuilder().getDatasetId());
      }
      if (keyBuilder.getPartitionIdOrBuilder().hasNamespace()) {
        idKey.setNameSpace(keyBuilder.getPartitionIdOrBuilder().getNamespace());
      }

      // If there is an entity group create and set an intern path element from
      // the first path element.
      if (key.getPathElementCount() > 1) {
        // Single-element keys get no entity-group element, so root keys in the same dataset and
        // namespace share one reference and one id range.
        Key.PathElement entityGroup = key.getPathElement(0);
        Path.Element elem = idKey.getMutablePath().addElement();
        elem.setType(entityGroup.getKind());
        if (entityGroup.hasName()) {
          elem.setName(entityGroup.getName());
        } else {
          elem.setId(entityGroup.getId());
        }
      }
      // The allocate ids call requires that the given key be incomplete.
      idKey.getMutablePath().addElement().setType("ignored");

      // Grouping by reference means one intern request per reference, not one per key.
      groupedKeys.put(idKey, keyBuilder);
    }
    return groupedKeys;
  }

  private Map<
      Reference, InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>>
      callAllocateIds(Multiset<Reference> idKeys) {
      Map<Reference,
          InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>> ids =
              Maps.newHashMapWithExpectedSize(idKeys.elementSet().size());
    for (Multiset.Entry<Reference> entry : idKeys.entrySet()) {
      DatastorePb.AllocateIdsRequest req = new DatastorePb.AllocateIdsRequest();
      req.setModelKey(entry.getElement());
      // The count is how many keys share this reference; for example, three keys in one group give
      // one request of size 3.
      req.setSize(entry.getCount());

      ids.put(entry.getElement(), internDatastoreRpcService.call(INTERN_RPC_SPEC, req));
    }
    return ids;
  }

  /**
   * @see RemoteDatastoreRpcHandler#call(CallOptions, com.google.protobuf.
   *      MessageLite)
   */
  @Override
  public DatastoreServiceRpcProto.AllocateIdsResponse call(
      CallOptions options,
      DatastoreServiceRpcProto.AllocateIdsRequest apiReq)
      throws RemoteDatastoreRpcException {
    DatastoreServiceRpcProto.AllocateIdsResponse.Builder resp =
        DatastoreServiceRpcProto.AllocateIdsResponse.newBuilder();
    for (Key key : apiReq.getKeyList()) {
      // All keys are checked before any normalization or intern call, so one bad key fails the
      // whole request without sending anything.
      if (key.getPathElementCount() == 0) {
        throw new RemoteDatastoreRpcException("keys must not be empty");
      }
      Key.PathElement last = Iterables.getLast(key.getPathElementList());
      // A key counts as incomplete only if its last element has neither a nonzero id nor a name.
      if (last.getId() != 0 || last.hasName()) {
        throw new RemoteDatastoreRpcException("keys must be incomplete");
      }
    }
    final Multimap<Reference, Key.Builder> groupedKeys = groupKeys(
        apiReq.getKeyList(), resp);
    // keys() yields a multiset whose count for each reference equals its number of grouped keys,
    // which callAllocateIds uses as the request size.
    Map<Reference, InternDatastoreRpcService.ResponseFutureWrapper<DatastorePb.AllocateIdsResponse>>
        futures = callAllocateIds(groupedKeys.keys());
    for (Entry<Reference, Collection<Key.Builder>> entry : groupedKeys.asMap().entrySet()) {
      DatastorePb.AllocateIdsResponse idRange = futures.get(entry.getKey()).getResponse();
      // The returned range is inclusive: start 5 and end 7 give 3 ids, so a group of 4 keys fails
      // here.
      if (idRange.getEnd() - idRange.getStart() + 1 < entry.getValue().size()) {
        throw new RemoteDatastoreRpcException("could not allocate sufficent ids");
      }
      // Ids are handed out in group order, so with start 5 the three keys of a group get 5, 6 and
      // 7.
      long i = idRange.getStart();
      for (Key.Builder key : entry.getValue()) {
        // The id goes on the last path element, the one checked to be incomplete.
        key.getPathElementBuilder(key.getPathElementCount() - 1).setId(i++);
      }
    }
    return resp.build();
  }

  /**
   * @see RemoteDatastoreRpcHandler#makeError
   */
  @Override
  public DatastoreServiceRpcProto.AllocateIdsResponse makeError(
      Codes.Code errorCode,
      String message) {
    // The error response carries only the header, with no keys.
    return DatastoreServiceRpcProto.AllocateIdsResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
