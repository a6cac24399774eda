package com.meltalia.api.flow.flowlet;

/**
 * A flowlet without input that generates tuples.
 */
public abstract class SourceFlowlet extends Flowlet {
  /**
   * Emits tuples through the collector; a source flowlet has no input stream.
   */
  public abstract void generate(OutputCollector collector);
}
