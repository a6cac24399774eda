package com.meltalia.flow.definition.api;

/**
 * A connection endpoint: a stream name, and the flowlet that owns it, if any.
 */
public interface FlowletStreamDefinition {
  String getFlowlet();

  String getStream();

  /**
   * @return True if the stream is owned by flow.
   */
  boolean isFlowStream();

  /**
   * @return True if the stream is owned by flowlet.
   */
  boolean isFlowletStream();

}
