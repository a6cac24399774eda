/*
 * Names one end of a connection by flowlet and stream. The two kinds are told apart only by
 * whether the flowlet is null, so a flow-owned stream is built with a null flowlet.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowletStreamDefinition;

/**
 * A connection endpoint; a null flowlet marks a stream owned by the flow.
 */
class FlowletStreamDefinitionImpl implements FlowletStreamDefinition {
  private String flowlet;
  private String stream;

  public FlowletStreamDefinitionImpl(String flowlet, String stream) {
    this.flowlet = flowlet;
    this.stream = stream;
  }

  @Override
  public String getFlowlet() {
    return flowlet;
  }

  @Override
  public String getStream() {
    return stream;
  }

  @Override
  public boolean isFlowStream() {
    // Exactly one of isFlowStream and isFlowletStream is true for any endpoint.
    return flowlet == null;
  }

  @Override
  public boolean isFlowletStream() {
    return !isFlowStream();
  }
}
