/*
 * Starts the FAR service. It parses command-line options into the fields below and builds a
 * configuration. It then creates a Guice injector from the distributed FAR modules plus either
 * distributed or single-node data fabric modules. Last, it starts the injected FARServer with the
 * raw arguments and that configuration.
 */
package com.meltalia.flow.runtime;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.options.Option;
import com.meltalia.common.options.OptionsParser;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.manager.server.FARServer;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for the FAR (flow archive) service.
 */
public class FARServiceMain {
  private static final Logger Log =
    LoggerFactory.getLogger(FARServiceMain.class);

  /**
   * When given, overrides zookeeper.quorum in the configuration; otherwise the configured value
   * stays.
   */
  @Option
  private String zookeeper = null;

  /**
   * Selects only the data fabric modules; the FAR modules are the distributed ones either way.
   */
  @Option
  private boolean distributedfabric = false;

  public void doMain(String[] args) {
    OptionsParser.init(this, args, "FAR Service", "0.1.0", System.out);
    try {
      CConfiguration conf = CConfiguration.create();
      if(zookeeper != null) {
        conf.set("zookeeper.quorum", zookeeper);
      }
      DataFabricModules fabric = new DataFabricModules();
      Injector injector = Guice.createInjector(
        new FARModules().getDistributedModules(),
        distributedfabric ? fabric.getDistributedModules() : fabric.getSingleNodeModules());
      FARServer server = injector.getInstance(FARServer.class);
      server.start(args, conf);
    } catch (Exception e) {
      // Startup errors are logged by message and not rethrown, so doMain returns normally after a
      // failure.
      Log.error("Server failed to start. Reason : {}", e.getMessage());
    }
  }

  public static void main(String[] args) {
    new FARServiceMain().doMain(args);
  }
}
