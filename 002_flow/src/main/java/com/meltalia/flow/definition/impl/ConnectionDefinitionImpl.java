package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.ConnectionDefinition;

/**
 * A directed link between two endpoints, written as JSON with from and to.
 */
class ConnectionDefinitionImpl implements ConnectionDefinition {
  private FlowletStreamDefinitionImpl from;
  private FlowletStreamDefinitionImpl to;

  /**
   * Either endpoint may be a flow stream, marked by a null flowlet.
   */
  public ConnectionDefinitionImpl(FlowletStreamDefinitionImpl from, FlowletStreamDefinitionImpl to) {
    this.from = from;
    this.to = to;
  }

  @Override
  public FlowletStreamDefinitionImpl getFrom() {
    return from;
  }

  @Override
  public FlowletStreamDefinitionImpl getTo() {
    return to;
  }
}
