package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Converter;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto.ReadOptions;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4.Key;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A handler for get API calls.
 */
class GetHandler
    extends RemoteDatastoreRpcHandler<
        DatastoreServiceRpcProto.GetRequest, DatastoreServiceRpcProto.GetResponse> {
  /**
   * The maximum number of keys to request in a single intern get request.
   */
  @VisibleForTesting
  static final int INTERN_MAX_KEYS_PER_REQUEST = 1000;

  /**
   * The lookup method specification.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.GetResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Get", DatastoreV4.GetResponse.PARSER);

  /**
   * Converter to convert from {@link ReadOptions} to {@link DatastoreV4.ReadOptions}.
   */
  public static final Converter<ReadOptions, DatastoreV4.ReadOptions> READ_OPTIONS_CONVERTER =
      EquivalentMessageConverter.create(
          ReadOptions.PARSER, DatastoreV4.ReadOptions.PARSER);

  /**
   * Validates the read options; currently every read option is accepted.
   */
  public static void validateReadOptions(ReadOptions readOptions) {
  }

  private final EntityV4Normalizer entityNormalizer;
  private final EntityWrapperTranslator entityWrapperTranslator;

  /**
   * Creates a get handler.
   *
   * @param entityNormalizer The entity normalizer for normalizing keys.
   * @param entityWrapperTranslator The entity translator for translating entities.
   * @param internDatastoreRpcService See {@link RemoteDatastoreRpcHandler} constructor.
   */
  public GetHandler(
      EntityV4Normalizer entityNormalizer,
      EntityWrapperTranslator entityWrapperTranslator,
      InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
    this.entityNormalizer = entityNormalizer;
    this.entityWrapperTranslator = entityWrapperTranslator;
  }

  /**
   * @see RemoteDatastoreRpcHandler#getParser()
   */
  @Override
  public Parser<DatastoreServiceRpcProto.GetRequest> getParser() {
    return DatastoreServiceRpcProto.GetRequest.PARSER;
  }

  /**
   * @see RemoteDatastoreRpcHandler#getName()
   */
  @Override
  public String getName() {
    return "lookup";
  }

  /**
   * @see RemoteDatastoreRpcHandler#call(CallOptions, com.google.protobuf.
   *      MessageLite)
   */
  @Override
  public DatastoreServiceRpcProto.GetResponse call(
      CallOptions callOptions,
      DatastoreServiceRpcProto.GetRequest apiRequest)
      throws RemoteDatastoreRpcException {
    // Convert the read options to intern read options, if present.
    DatastoreV4.ReadOptions internReadOptions =
        apiRequest.hasReadOptions() ? READ_OPTIONS_CONVERTER.apply(apiRequest.getReadOptions())
            : null;

    // Normalize the keys.
    List<Key> internRequestKeyList =
        entityNormalizer.normalizeKeyList(apiRequest.getKeyList());

    // Determine the maximum number of bytes allowed for the API found entities
    // based on estimated sizes for the required key and overhead for the API
    // EntityResult wrapper.  When accepting additional entities, the count will
    // be updated with their remaining serialized size.  When found entities
    // overflow the API response, their keys are added to the deferred
    // list.
    int numRemainingApiResponseBytes = callOptions.getMaxResponseBytes()
        - determineNumKeyAndOverheadApiResponseBytes(internRequestKeyList);
    // If the keys are above the limit, then throw an error.
    if (numRemainingApiResponseBytes < 0) {
      // Each key reserves its serialized size plus 10 bytes up front. E.g. 100 keys of 40 bytes
      // reserve 5000, so a 4000-byte limit fails here before any intern call.
      throw new RemoteDatastoreRpcException(Codes.Code.INVALID_ARGUMENT,
          "Too many keys for the response size limit.");
    }

    // Intern Get requests with one or more keys.
    DatastoreV4.GetRequest internRequest =
        createInternRequest(internReadOptions, internRequestKeyList);
    // This request takes at most INTERN_MAX_KEYS_PER_REQUEST keys and removes them from the list,
    // and the rest wait for later passes.
    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.GetResponse> internResponseFutureWrapper =
        internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest);

    // Translate successive intern Get responses into a single API response.
    DatastoreServiceRpcProto.GetResponse.Builder apiResponseBuilder =
        DatastoreServiceRpcProto.GetResponse.newBuilder();
    // Each pass waits for one response and issues the next request before translating this one, so
    // the next fetch overlaps the translation. Keys sent back as deferred are queued behind the
    // unsent ones.
    do {
      // Wait for the response.
      DatastoreV4.GetResponse internResponse = internResponseFutureWrapper.getResponse();

      // Attempt to intern Get request any remaining internRequestKeyList keys
      // and deferred keys from the intern response.
      internRequestKeyList.addAll(internResponse.getDeferredList());
      if (internRequestKeyList.isEmpty()) {
        // A null future ends the loop after this pass.
        internResponseFutureWrapper = null;
      } else {
        internRequest = createInternRequest(internReadOptions, internRequestKeyList);
        internResponseFutureWrapper = internDatastoreRpcService.call(INTERN_RPC_SPEC, internRequest);
      }

      // Translate missing entities from the available intern response.
      for (DatastoreV4.EntityResult internMissingEntityResult : internResponse.getMissingList()) {
        // Missing results are not charged against the byte budget.
        DatastoreServiceRpcProto.EntityResult apiMissingEntityResult =
            entityWrapperTranslator.translate(internMissingEntityResult);
        apiResponseBuilder.addMissing(apiMissingEntityResult);
      }

      // Translate found entities from the available intern response. If the
      // api response would be too large, add the key to the defered list.
      for (DatastoreV4.EntityResult internFoundEntityResult : internResponse.getFoundList()) {
        DatastoreServiceRpcProto.EntityResult apiFoundEntityResult =
            entityWrapperTranslator.translate(internFoundEntityResult);
        // Only non-key bytes are charged, since key bytes were reserved up front. E.g. a 300-byte
        // result with a 40-byte key costs 260.
        int numNonKeyBytes = apiFoundEntityResult.getSerializedSize()
            - apiFoundEntityResult.getEntity().getKey().getSerializedSize();
        // An entity over the remaining budget is returned as a deferred key, and the loop stops
        // after this pass. Later, smaller entities in the same response can still be added. The
        // keys of a request already sent for the next pass go back among the unattempted keys,
        // since its response will not be read.
        if (numNonKeyBytes > numRemainingApiResponseBytes) {
          if (internResponseFutureWrapper != null) {
            internRequestKeyList.addAll(internRequest.getKeyList());
          }
          internResponseFutureWrapper = null;
          apiResponseBuilder.addDeferred(apiFoundEntityResult.getEntity().getKey());
        } else {
          apiResponseBuilder.addFound(apiFoundEntityResult);
          numRemainingApiResponseBytes -= numNonKeyBytes;
        }
      }

    } while (internResponseFutureWrapper != null);

    // Add remaining unattempted API request keys to the deferred list in the
    // translated API response.
    apiResponseBuilder.addAllDeferred(internRequestKeyList);

    return apiResponseBuilder.build();
  }

  /** Determines the number of bytes required for the specified API keys,
   * including an estimate for the API EntityResult wrapper containing the
   * entity found for the key.  */
  private int determineNumKeyAndOverheadApiResponseBytes(
      List<Key> adjustedRequestApiKeyList) {
    int numKeyAndOverheadApiResponseBytes = 0;
    for (Key adjustedRequestApiKey
        : adjustedRequestApiKeyList) {
      // plus one for group tag, plus at least one for length delimiter, plus
      // part of one for serialized message data field prefix.
      numKeyAndOverheadApiResponseBytes +=
          adjustedRequestApiKey.getSerializedSize() + 10;
    }
    return numKeyAndOverheadApiResponseBytes;
  }

  /**
   * Creates an intern Get request from at most INTERN_MAX_KEYS_PER_REQUEST of
   * the given keys, removing those keys from the list.
   */
  private DatastoreV4.GetRequest createInternRequest(
      @Nullable DatastoreV4.ReadOptions internReadOptions, List<Key> internRequestKeyList) {
    final DatastoreV4.GetRequest.Builder internRequestBuilder = DatastoreV4.GetRequest.newBuilder();
    // Without read options the intern request carries none.
    if (internReadOptions != null) {
      internRequestBuilder.setReadOptions(internReadOptions);
    }
    // subList is a view, so clearing it removes the sent keys from the caller's list. E.g. 2500
    // keys send 1000 and leave 1500. The keys must be added before the clear, or the request would
    // be empty.
    final List<Key> internLimitedRequestKeyList = internRequestKeyList.size() <= INTERN_MAX_KEYS_PER_REQUEST
        ? internRequestKeyList
        : internRequestKeyList.subList(0, INTERN_MAX_KEYS_PER_REQUEST);
    internRequestBuilder.addAllKey(internLimitedRequestKeyList);
    internLimitedRequestKeyList.clear();

    return internRequestBuilder.build();
  }

  /**
   * @see RemoteDatastoreRpcHandler#makeError
   */
  @Override
  public DatastoreServiceRpcProto.GetResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreServiceRpcProto.GetResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message))
        .build();
  }
}
