package com.meltalia.flow.flowlet.internal;

/**
 * An interface to modify the TupleContext.
 */
public interface TupleContextModifier {

  /**
   * Lets the runtime update the retry count of a context that flowlets only read.
   */
  void setRetryCount(int retryCount);
}
