package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleInputStream;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.api.flow.flowlet.TupleSelector;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * Represent an input {@link com.meltalia.api.flow.flowlet.Tuple} stream.
 */
public final class TupleInputStreamImpl implements TupleInputStream {
  private String name;
  private TupleSchema schema;
  private TupleSelector selector;
  private URI queue;

  /**
   * Initializes the instance of {@link TupleInputStreamImpl}.
   * @param name name of the input stream.
   */
  public TupleInputStreamImpl(String name) {
    Preconditions.checkNotNull(name);
    this.name = name;
    // The queue stays null until setQueue is called, so getQueue can return null.
    this.queue = null;
  }

  /**
   * Sets the schema of the input stream.
   * @param schema Schema of the tuple.
   */
  public void setSchema(TupleSchema schema) {
    Preconditions.checkNotNull(schema);
    this.schema = schema;
  }

  /**
   * Sets the selector of the input stream.
   * @param selector Selector of the stream.
   */
  public void setSelector(TupleSelector selector) {
    Preconditions.checkNotNull(selector);
    this.selector = selector;
  }

  /**
   * Sets the URI of the input stream.
   * @param queue Uniform Resource Identifier of the input stream.
   */
  public void setQueue(URI queue) {
    Preconditions.checkNotNull(queue);
    this.queue = queue;
  }

  /**
   * Gets the URI of the input stream.
   * @return Uniform Resource Identifer of the input stream.
   */
  public URI getQueue() {
    return queue;
  }

  /**
   * Returns name of the stream.
   * @return String specifying the name of the stream.
   */
  @Override
  public String getName() {
    return name;
  }

  /**
   * Returns schema of the stream.
   * @return Schema of the stream.
   */
  @Override
  public TupleSchema getSchema() {
    return schema;
  }

  /**
   * Returns selector associated with the stream.
   * @return Selector for the stream.
   */
  public TupleSelector getSelector() {
    return selector;
  }

  /**
   * The queue is left out of the text, equality and hash, so two streams differing only in queue
   * compare equal.
   */
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("name", name)
      .add("schema", schema)
      .add("selector", selector)
      .toString();
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, schema, selector);
  }

  @Override
  public boolean equals(Object o) {
    if(!(o instanceof TupleInputStreamImpl)) {
      return false;
    }
    TupleInputStreamImpl other = (TupleInputStreamImpl)o;
    return Objects.equal(name, other.name) && Objects.equal(schema, other.schema) &&
      Objects.equal(selector, other.selector);
  }
}
