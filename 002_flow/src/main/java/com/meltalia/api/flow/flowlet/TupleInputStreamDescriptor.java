package com.meltalia.api.flow.flowlet;

/**
 * Read-only view of a tuple input stream.
 */
public interface TupleInputStreamDescriptor {
  public String getName();

  /**
   * Schema of the tuples on this stream, as set through TupleInputStream.
   */
  public TupleSchema getSchema();
}
