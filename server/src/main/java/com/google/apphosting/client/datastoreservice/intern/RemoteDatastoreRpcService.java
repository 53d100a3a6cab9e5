package com.google.apphosting.client.datastoreservice.intern;

import com.google.appengine.repackaged.com.google.common.collect.ImmutableList;

/**
 * The datastore API service: its name, its version and the handlers of its rpcs.
 */
public class RemoteDatastoreRpcService {
  private final ImmutableList<RemoteDatastoreRpcHandler<?, ?>> rpcHandlers;

  /**
   * Creates the service's handlers for the app.
   *
   * @param appId The app whose datastore is served.
   */
  public RemoteDatastoreRpcService(String appId) {
    InternDatastoreRpcService internDatastoreRpcService = new InternDatastoreRpcService();
    EntityV4Normalizer entityNormalizer = new EntityV4Normalizer(appId);
    this.rpcHandlers = ImmutableList.of(
        new GetHandler(entityNormalizer, new EntityWrapperTranslator(), internDatastoreRpcService),
        new AllocateIdsHandler(entityNormalizer, internDatastoreRpcService));
  }

  public String getName() {
    return "datastore";
  }

  public String getVersion() {
    return "v1";
  }

  public ImmutableList<RemoteDatastoreRpcHandler<?, ?>> getRpcHandlers() {
    return rpcHandlers;
  }
}
