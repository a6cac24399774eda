package com.meltalia.api.flow.flowlet;

/**
 * A tuple input stream of a flowlet.
 */
public interface TupleInputStream extends TupleInputStreamDescriptor {
  /**
   * Sets the schema of the tuples accepted on this stream.
   */
  public void setSchema(TupleSchema schema);
}
