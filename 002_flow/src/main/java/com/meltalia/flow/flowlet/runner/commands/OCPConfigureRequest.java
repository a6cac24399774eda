/*
 * Immutable message pairing a streams configuration accessor with an actor reference. Both are set
 * once in the constructor and only read back through the getters.
 */
package com.meltalia.flow.flowlet.runner.commands;

import akka.actor.ActorRef;

import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;

public class OCPConfigureRequest {
  private final StreamsConfigurationAccessor accessor;
  /**
   * The class only carries this actor reference and never sends anything to it.
   */
  private final ActorRef flowletActor;

  public OCPConfigureRequest(final StreamsConfigurationAccessor accessor,
                             final ActorRef flowletActor) {
    this.accessor = accessor;
    this.flowletActor = flowletActor;
  }

  public ActorRef getFlowletActor() {
    return flowletActor;
  }

  public StreamsConfigurationAccessor getAccessor() {
    return accessor;
  }
}
