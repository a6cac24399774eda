package com.meltalia.api.flow.flowlet;

/**
 * Context of the tuple being processed.
 */
public interface TupleContext {
  /**
   * Descriptor of the input stream this tuple arrived on.
   */
  public TupleInputStreamDescriptor getTupleInputStreamDescriptor();

  public int getRetryCount();
}
