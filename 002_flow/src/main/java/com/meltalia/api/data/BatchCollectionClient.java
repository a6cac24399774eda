package com.meltalia.api.data;

/**
 * Receives the batch collector of each flowlet call.
 */
public interface BatchCollectionClient {
  /**
   * DataLib stores this collector and uses it for its writes.
   */
  void setCollector(BatchCollector collector);
}
