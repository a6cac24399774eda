package com.meltalia.api.flow.flowlet;

/**
 * A tuple output stream of a flowlet.
 */
public interface TupleOutputStream extends TupleOutputStreamDescriptor {
  /**
   * Sets the schema of the tuples emitted on this stream.
   */
  public void setSchema(TupleSchema schema);
}
