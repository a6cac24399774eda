/*
 * Supplies Guice bindings that pick the FlowManagerServer implementation for each runtime mode:
 * the in-memory and single-node modes map to the single-node server, and the distributed mode maps
 * to the registered server.
 */
package com.meltalia.flow.runtime;

import com.meltalia.common.runtime.RuntimeModule;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.meltalia.flow.manager.server.internal.FlowManagerRegisteredServer;
import com.meltalia.flow.manager.server.internal.FlowManagerSingleNodeServer;
import com.google.inject.AbstractModule;
import com.google.inject.Module;

public class FlowManagerModules extends RuntimeModule {
  @Override
  public Module getInMemoryModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // This is the same target as the single-node module, so these two modes get the same flow
        // manager server.
        bind(FlowManagerServer.class).to(FlowManagerSingleNodeServer.class);
      }
    };
  }

  @Override
  public Module getSingleNodeModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(FlowManagerServer.class).to(FlowManagerSingleNodeServer.class);
      }
    };
  }

  @Override
  public Module getDistributedModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        // FlowManagerMain installs this module in both of its branches.
        bind(FlowManagerServer.class).to(FlowManagerRegisteredServer.class);
      }
    };
  }
}
