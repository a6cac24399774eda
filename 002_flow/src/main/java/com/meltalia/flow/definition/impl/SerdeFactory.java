/*
 * Static factory for JSON serializers of flow, flowlet, flows and query definitions. Each call
 * builds a new instance and passes the pretty flag straight to its constructor.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.FlowsDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;

public class SerdeFactory {
  /**
   * Private, so the class is used only through its static methods.
   */
  private SerdeFactory() {

  }

  /**
   * Returns an instance of serde of FlowDefinition with specific serialization
   * format.
   * @param pretty
   * @return
   */
  public static Serde<FlowDefinition> getJSONFlowSerde(boolean pretty) {
    return new JSONFlowDefinition(pretty);
  }

  public static Serde<FlowletDefinition> getJSONFlowletSerde(boolean pretty) {
    return new JSONFlowletDefinition(pretty);
  }

  public static Serde<FlowsDefinition> getJSONFlowsSerde(boolean pretty) {
    return new JSONFlowsDefinition(pretty);
  }

  public static Serde<QueryDefinition> getJSONQuerySerde(boolean pretty) {
    return new JSONQueryDefinition(pretty);
  }
}
