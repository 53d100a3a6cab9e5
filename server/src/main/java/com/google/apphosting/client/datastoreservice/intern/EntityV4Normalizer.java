package com.google.apphosting.client.datastoreservice.intern;

import com.google.apphosting.datastore.EntityV4.Key;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills in what API keys may leave out: a key with no dataset id belongs to the app.
 */
class EntityV4Normalizer {
  private final String appId;

  /**
   * @param appId The dataset id of keys that name none.
   */
  EntityV4Normalizer(String appId) {
    this.appId = appId;
  }

  /**
   * Returns the key with the app id as its dataset id when it has none.
   */
  Key normalizeKey(Key key) {
    if (key.getPartitionId().hasDatasetId()) {
      return key;
    }
    Key.Builder keyBuilder = key.toBuilder();
    keyBuilder.getPartitionIdBuilder().setDatasetId(appId);
    return keyBuilder.build();
  }

  /**
   * Returns a new, mutable list of the normalized keys.
   */
  List<Key> normalizeKeyList(List<Key> keys) {
    List<Key> normalizedKeys = new ArrayList<>(keys.size());
    for (Key key : keys) {
      normalizedKeys.add(normalizeKey(key));
    }
    return normalizedKeys;
  }
}
