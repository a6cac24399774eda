package com.meltalia.api.data;

/**
 * Collects write operations that are executed as one batch at the end of a flowlet call.
 */
public interface BatchCollector {
  /**
   * The operation is applied with the rest of the call's batch, all or nothing.
   */
  void add(WriteOperation operation);
}
