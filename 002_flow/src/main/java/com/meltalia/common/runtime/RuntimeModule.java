package com.meltalia.common.runtime;

import com.google.inject.Module;

/**
 * Guice bindings of a component for each mode it runs in.
 */
public abstract class RuntimeModule {
  /**
   * One of the three is picked by the mode the component runs in.
   */
  public abstract Module getInMemoryModules();

  public abstract Module getSingleNodeModules();

  public abstract Module getDistributedModules();
}
