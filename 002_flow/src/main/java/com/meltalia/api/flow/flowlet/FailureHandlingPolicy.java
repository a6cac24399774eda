package com.meltalia.api.flow.flowlet;

/**
 * What the runtime does with a tuple whose processing failed.
 */
public enum FailureHandlingPolicy {
  /**
   * RETRY is what Flowlet.onFailure returns by default.
   */
  RETRY,
  IGNORE
}
