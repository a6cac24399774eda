/*
 * Holds a growable, insertion-ordered list of flow definitions. getFlows returns the list itself,
 * so changes made through it show up here.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowsDefinition;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

class FlowsDefinitionImpl implements FlowsDefinition {
  private final List<FlowDefinition> flows = Lists.newArrayList();

  @Override
  public Collection<FlowDefinition> getFlows() {
    return flows;
  }

  public void addFlow(FlowDefinition definition) {
    flows.add(definition);
  }
}
