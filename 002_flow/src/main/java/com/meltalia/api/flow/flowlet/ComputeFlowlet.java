package com.meltalia.api.flow.flowlet;

/**
 * A flowlet that processes input tuples and may emit tuples and operations.
 */
public abstract class ComputeFlowlet extends Flowlet {
  /**
   * Called once per input tuple, with the collector that receives its output.
   */
  public abstract void process(Tuple tuple, TupleContext context, OutputCollector collector);
}
