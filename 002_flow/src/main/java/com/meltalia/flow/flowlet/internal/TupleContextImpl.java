package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * Maintains context information about the flowlet that's useful for
 * processing the input tuple.
 */
public final class TupleContextImpl implements TupleContext, TupleContextModifier {
  /**
   * Contains the names and schemas associated with the input stream.
   */
  private final TupleInputStreamDescriptor inputStream;

  /**
   * Contains the descriptors of all output {@link Tuple}s per {@link Flowlet}.
   */
  private final ImmutableMap<String, TupleOutputStreamDescriptor> outputStream;

  /**
   * RetryCount for the message.
   */
  private int retryCount;

  /**
   * Number of instances of this flowlet in the flow; -1 until setFlowletInstanceCount is called,
   * meaning unknown.
   */
  private int instanceCount;

  /**
   * Constructs a descriptor for input and output tuples for the
   * flowlet.
   *
   * @param inputStream  descriptor of the input stream.
   * @param outputStream descriptor of the output stream.
   */
  public TupleContextImpl(TupleInputStreamDescriptor inputStream,
                          ImmutableMap<String, TupleOutputStreamDescriptor> outputStream) {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
    this.retryCount = 0;
    // -1 marks the instance count as unknown, matching what getFlowletInstanceCount documents.
    this.instanceCount = -1;

  }

  /**
   * Returns a descriptor for input tuples to the flowlet.
   *
   * @return valid {@link com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor}.
   */
  @Override
  public TupleInputStreamDescriptor getTupleInputStreamDescriptor() {
    return inputStream;
  }

  /**
   * Returns a descriptor for an output tuple from the flowlet identified
   * by name.
   *
   * @param name output stream for which descriptor is needed.
   * @return Instance of {@link com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor} else
   *         null if no such output stream is defined.
   */
  public TupleOutputStreamDescriptor getTupleOutputStreamDescriptor(String name) {
    Preconditions.checkNotNull(name);
    // A context built without output streams answers null for every name instead of failing.
    if (outputStream == null) {
      return null;
    }
    // An unknown name yields null rather than an exception, so callers must check the result.
    if (!outputStream.containsKey(name)) {
      return null;
    }
    return outputStream.get(name);
  }

  /**
   * @return The current retry count.
   */
  @Override
  public int getRetryCount() {
    return retryCount;
  }

  /**
   * Returns the number of instances of current Flowlet in the flow.
   * @return int, number of instances, -1 if unknown
   */
  public int getFlowletInstanceCount() {
    return instanceCount;
  }

  /**
   * Retry count starts at 0 and is only changed through this setter, exposed to the runtime via
   * TupleContextModifier.
   */
  @Override
  public void setRetryCount(int retryCount) {
    this.retryCount = retryCount;
  }

  /**
   * Sets the number of instances of this flowlet in the flow.
   * @param instanceCount, number of flowlet instances
   */
  public void setFlowletInstanceCount(int instanceCount) {
    this.instanceCount = instanceCount;
  }

}
