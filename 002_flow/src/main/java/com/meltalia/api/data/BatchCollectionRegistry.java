package com.meltalia.api.data;

/**
 * Registry of clients that are handed the batch collector of each call.
 */
public interface BatchCollectionRegistry {
  /**
   * The client gets the collector of each later call.
   */
  void register(BatchCollectionClient client);
}
