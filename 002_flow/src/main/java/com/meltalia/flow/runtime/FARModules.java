/*
 * Supplies the Guice bindings that choose which FARServer implementation an injector builds in
 * each runtime mode: the in-memory and single-node modes bind the single-node server, and the
 * distributed mode binds the registered server.
 */
package com.meltalia.flow.runtime;

import com.meltalia.common.runtime.RuntimeModule;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.server.internal.FARRegisteredServer;
import com.meltalia.flow.manager.server.internal.FARSingleNodeServer;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

public class FARModules extends RuntimeModule {
  @Override
  public Module getInMemoryModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // This is the same target as the single-node module, so in-memory and single-node runs get
        // the same server.
        bind(FARServer.class).to(FARSingleNodeServer.class);
      }
    };
  }

  @Override
  public Module getSingleNodeModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(FARServer.class).to(FARSingleNodeServer.class);
      }
    };
  }

  @Override
  public Module getDistributedModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // Only this mode binds the registered server.
        bind(FARServer.class).to(FARRegisteredServer.class);
      }
    };
  }
}
