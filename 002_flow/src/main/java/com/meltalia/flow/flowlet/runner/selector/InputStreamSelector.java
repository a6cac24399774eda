package com.meltalia.flow.flowlet.runner.selector;

import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;

/**
 * Specifies the interface that an input selector is required to support. Based
 * on the implementation of this interface the framework will trigger the method
 * processing the appropriate stream.
 */
public interface InputStreamSelector {

  /**
   * Return the next stream on which the framework is suppose to trigger
   * the processing of events.
   *
   * @return descriptor for the input stream to be processed.
   */
  public TupleInputStreamDescriptor getNext();

}
