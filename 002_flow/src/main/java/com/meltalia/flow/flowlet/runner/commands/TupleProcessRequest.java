package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.TupleInternal;

/**
 * This class instance is used to send actor a tuple to be processed. The tuple
 * is sent with the TupleContext that allows tuple to be acknowledged if {@see Flow}
 * is declared with "Acknowledge"
 */
public class TupleProcessRequest {
  private final TupleInternal tuple;
  private final TupleContext context;

  /**
   * Tuple and context travel together so the receiver can acknowledge this exact tuple; neither is
   * null-checked.
   */
  public TupleProcessRequest(final TupleInternal tuple, final TupleContext context) {
    this.tuple = tuple;
    this.context = context;
  }

  public final TupleInternal getTuple() {
    return tuple;
  }

  public final TupleContext getContext() {
    return context;
  }
}
