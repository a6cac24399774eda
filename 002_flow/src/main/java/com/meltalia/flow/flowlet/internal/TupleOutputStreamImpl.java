package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleOutputStream;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * Implements a {@link com.meltalia.api.flow.flowlet.TupleOutputStream}.
 */
public final class TupleOutputStreamImpl implements TupleOutputStream {
  private String name;
  private TupleSchema schema;
  private URI queue;

   /**
    * Creates an instance of {@link TupleOutputStreamImpl}.
    *
    * @param name of the output stream.
    */
  public TupleOutputStreamImpl(String name) {
    // Name is not checked for null here, unlike the input stream; schema and queue start null
    // until set.
    this.name = name;
    this.schema = null;
    this.queue = null;
  }

  /**
   * Sets the schema associated with output stream.
   *
   * @param schema of the stream.
   */
  public void setSchema(TupleSchema schema) {
    this.schema = schema;
  }

  /**
   * Name of the output stream.
   *
   * @return String representation of output stream name.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns the {@link com.meltalia.api.flow.flowlet.TupleSchema} associated with the output stream.
   *
   * @return Instance of {@link com.meltalia.api.flow.flowlet.TupleSchema}.
   */
  @Override
  public TupleSchema getSchema() {
    return schema;
  }

  /**
   * Sets the queue for the output stream.
   *
   * @param queue instance or URI of the output queue.
   */
  public void setQueue(URI queue) {
    Preconditions.checkNotNull(queue);
    this.queue = queue;
  }

  /**
   * Gets the URI of the {@link com.meltalia.api.flow.flowlet.TupleOutputStream}.
   *
   * @return instance of queue.
   */
  public URI getQueue() {
    return queue;
  }

  /**
   * The queue is not part of the text, equality or hash; only name and schema count.
   */
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("name", name)
      .add("schema", schema)
      .toString();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, schema);
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof TupleOutputStreamImpl)) {
      return false;
    }
    TupleOutputStreamImpl other = (TupleOutputStreamImpl)o;
    return Objects.equal(name, other.name) && Objects.equal(schema, other.schema);
  }
}
