package com.meltalia.flow.flowlet.runner.actors;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.TupleInternal;

/**
 * Defines the interface that every processor should implement.
 */
interface FlowletProcessor {
  /**
   * Handles one tuple read from an input stream together with the context of that stream.
   */
  void process(final TupleInternal tuple, final TupleContext context);
  /**
   * Form with no input tuple.
   */
  void process();
}
