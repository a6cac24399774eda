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
   * Assigns a URI to every connected stream of the flow's flowlets.
   *
   * @param definition flow definition, changed in place
   * @return status of the naming
   */
  boolean name(final FlowDefinition definition);
}
