/*
 * Describes a directed link between two flowlet stream endpoints.
 */
package com.meltalia.flow.definition.api;

public interface ConnectionDefinition {
  FlowletStreamDefinition getFrom();
  FlowletStreamDefinition getTo();

}
