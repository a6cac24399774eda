// Stand-in for the Guice bindings of the overlord metrics servers (no such host here): binds the
// stand-in collection and front-end servers in every mode; main starts both in one process.
package com.meltalia.runtime;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.runtime.RuntimeModule;
import com.meltalia.metrics2.collector.MetricsCollectionServer;
import com.meltalia.metrics2.collector.MetricsCollectionServerInterface;
import com.meltalia.metrics2.frontend.MetricsFrontendServer;
import com.meltalia.metrics2.frontend.MetricsFrontendServerInterface;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

public class MetricsModules extends RuntimeModule {
  private Module servers() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(MetricsCollectionServerInterface.class).to(MetricsCollectionServer.class);
        bind(MetricsFrontendServerInterface.class).to(MetricsFrontendServer.class);
      }
    };
  }

  @Override
  public Module getInMemoryModules() {
    return servers();
  }

  @Override
  public Module getSingleNodeModules() {
    return servers();
  }

  @Override
  public Module getDistributedModules() {
    return servers();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 0) {
      System.err.println("Usage: " + MetricsModules.class.getName());
      System.err.println("  Listens on overlord.metrics.collection.server.port and overlord.metrics.frontend.server.port.");
      System.exit(1);
    }
    CConfiguration conf = CConfiguration.create();
    Injector injector = Guice.createInjector(new MetricsModules().getSingleNodeModules());
    injector.getInstance(MetricsCollectionServerInterface.class).start(args, conf);
    injector.getInstance(MetricsFrontendServerInterface.class).start(args, conf);
    Thread.currentThread().join();
  }
}
