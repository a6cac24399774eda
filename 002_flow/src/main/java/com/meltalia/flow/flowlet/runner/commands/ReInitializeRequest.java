package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.flow.flowlet.internal.ContainerLaunchContext;

/**
 * Once created, the actor can be told to re-initialize with the new
 * context.
 */
public class ReInitializeRequest extends InitializeRequest {
  /**
   * Shares InitializeRequest's type, so an instanceof InitializeRequest test matches this too;
   * check for this subclass before the base.
   */
  public ReInitializeRequest(final ContainerLaunchContext context) {
    super(context);
  }
}
