package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.OperationException;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.selector.InputStreamSelector;

/**
 * StreamReader interface.
 *
 * @param <T> Type of objects being read from a stream.
 */
public interface StreamReader<T> {

  /**
   * Configure for the reader with the given {@link FlowletExecutionContext}.
   * @param cxt The execution context for the flowlet.
   */
  public void configure(FlowletExecutionContext cxt);

  /**
   * @param selector InputStreamSelector.
   * @return A object read from the stream based on the selector decision along
   *         with the descriptor object.
   */
  public ImmutablePair<T, TupleInputStreamDescriptor> get(
    InputStreamSelector selector) throws OperationException;
}
