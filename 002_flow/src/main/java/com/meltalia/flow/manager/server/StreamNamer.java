package com.meltalia.flow.manager.server;

import com.meltalia.flow.definition.api.FlowDefinition;

/**
 * Used for the naming processors (flowlets) and inner streams between them
 * <p>
 * The naming is done during deploying phase and uses such way flow names, to create good isolation between them
 * </p>
 */
public interface StreamNamer  {

  /**
   * Generates new name based on stream name and flow definition.
   *
   * @param streamName stream name
   * @param flowName   flow definition
   * @return status of the naming
   */
  boolean name(final String streamName, final FlowDefinition flowName);
}
