package com.meltalia.flow.definition.api;

import java.util.Collection;

/**
 * Top-level container holding every flow of one application.
 */
public interface FlowsDefinition {
  /**
   * Return a collection of {@link FlowDefinition} specifying all the
   * flows within the application.
   *
   * @return All the flows defined.
   */
  Collection<FlowDefinition> getFlows();
}
