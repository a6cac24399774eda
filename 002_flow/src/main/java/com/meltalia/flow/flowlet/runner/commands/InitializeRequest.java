package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.flow.flowlet.internal.ContainerLaunchContext;

/**
 * This message is used to notify actor and associate a context with it.
 * <p/>
 * <p>
 * Upon a initialize message, actor will start creating an instance of a user defined further class.
 * This allows to instantiate the classes to get started of processing flowlet.
 * </p>
 */
public class InitializeRequest {
  private final ContainerLaunchContext context;

  /**
   * The context is stored as given, with no null check; subclasses pass theirs through the same
   * constructor.
   */
  public InitializeRequest(final ContainerLaunchContext context) {
    this.context = context;
  }

  /**
   * Final, so DestroyRequest and ReInitializeRequest always return the context given at
   * construction.
   */
  public final ContainerLaunchContext getContext() {
    return context;
  }
}
