package com.meltalia.api.flow.flowlet;

/**
 * Base of all flowlets. The runtime creates an instance with the no-arg constructor, calls
 * configure, then setFlowletContext and initialize, then onSuccess or onFailure per processed
 * tuple, and destroy when the flowlet stops.
 */
public abstract class Flowlet {
  /**
   * Null until the runtime calls setFlowletContext after configure.
   */
  private FlowletContext flowletContext;

  /**
   * Declares the input and output streams; may be called more than once.
   */
  public abstract void configure(StreamsConfigurator configurator);

  public void setFlowletContext(FlowletContext flowletContext) {
    this.flowletContext = flowletContext;
  }

  /**
   * @return the context of this flowlet, null before it is initialized.
   */
  public FlowletContext getFlowletContext() {
    return flowletContext;
  }

  /**
   * Runs after the context is set, so getFlowletContext is not null here.
   */
  public void initialize() {
  }

  /**
   * Runs once when the flowlet stops.
   */
  public void destroy() {
  }

  /**
   * Called when a tuple and everything it emitted were committed.
   */
  public void onSuccess(Tuple tuple, TupleContext context) {
  }

  /**
   * Called when processing a tuple failed; by default the tuple is retried.
   */
  public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context, FailureReason reason) {
    // A subclass can return IGNORE to drop a tuple that keeps failing.
    return FailureHandlingPolicy.RETRY;
  }
}
