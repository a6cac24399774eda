package com.meltalia.flow.runtime;

import com.meltalia.common.runtime.RuntimeModule;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.server.internal.FARRegisteredServer;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

/**
 * All three runtime modes bind the same FARServer implementation, so the mode choice makes no
 * difference here.
 */
public class FARModules extends RuntimeModule {
  @Override
  public Module getInMemoryModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(FARServer.class).to(FARRegisteredServer.class);
      }
    };
  }

  @Override
  public Module getSingleNodeModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(FARServer.class).to(FARRegisteredServer.class);
      }
    };
  }

  @Override
  public Module getDistributedModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(FARServer.class).to(FARRegisteredServer.class);
      }
    };
  }
}
