package com.meltalia.api.flow;

/**
 * Runs a flow.
 */
public interface FlowRunner {
  /**
   * Failures are reported as a checked FlowRunnerException.
   */
  public void start() throws FlowRunnerException;
}
