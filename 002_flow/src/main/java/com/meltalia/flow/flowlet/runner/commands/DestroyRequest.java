package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.flow.flowlet.internal.ContainerLaunchContext;

/**
 * This message is used to notify actor to destroy all of the resources associated with the actor.
 */
public class DestroyRequest extends InitializeRequest {
  /**
   * Because this extends InitializeRequest, an instanceof InitializeRequest check also matches it,
   * so receivers must test for this type first.
   */
  public DestroyRequest(final ContainerLaunchContext context) {
    super(context);
  }
}
