package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.client.datastoreservice.api.DatastoreServiceRpcProto;
import com.google.apphosting.datastore.DatastoreV4;

/**
 * Translates intern entity results into API ones.
 */
class EntityWrapperTranslator {
  /**
   * Returns an API entity result that holds the same entity.
   */
  DatastoreServiceRpcProto.EntityResult translate(DatastoreV4.EntityResult internEntityResult) {
    return DatastoreServiceRpcProto.EntityResult.newBuilder()
        .setEntity(internEntityResult.getEntity())
        .build();
  }
}
