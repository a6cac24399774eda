package com.meltalia.api.flow.flowlet;

/**
 * Read-only view of a tuple output stream.
 */
public interface TupleOutputStreamDescriptor {
  public String getName();

  /**
   * Schema of the tuples emitted on this stream.
   */
  public TupleSchema getSchema();
}
