package com.meltalia.api.flow.flowlet;

/**
 * A flowlet that consumes input tuples without emitting any.
 */
public abstract class SinkFlowlet extends Flowlet {
  /**
   * Called for each input tuple; the context gives its stream and retry count.
   */
  public abstract void consume(Tuple tuple, TupleContext context);
}
