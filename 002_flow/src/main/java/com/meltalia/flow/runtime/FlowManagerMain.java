/*
 * Parses command-line options, builds a configuration and a Guice injector, then starts the flow
 * manager server taken from that injector. The distributedfabric flag picks between distributed
 * and single-node data fabric bindings, while the flow manager bindings come from the distributed
 * module in both branches.
 */
package com.meltalia.flow.runtime;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.options.Option;
import com.meltalia.common.options.OptionsParser;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for Flow Manager Services.
 */
public class FlowManagerMain {
  private static final Logger Log =
    LoggerFactory.getLogger(FlowManagerMain.class);

  @Option
  private String zookeeper = null;

  @Option
  private boolean distributedfabric = false;

  public void doMain(String[] args) {
    OptionsParser.init(this, args, "Flow Manager", "0.1.0", System.out);
    try {
      CConfiguration conf = CConfiguration.create();
      // A null option keeps the quorum from the created configuration; any given value replaces
      // it.
      if(zookeeper != null) {  // Override zookeeper in configuration
        conf.set("zookeeper.quorum", zookeeper);
      }

      Injector injector;
      // The option defaults to false, so without it the data fabric is bound for a single node.
      if(distributedfabric) {
        injector =
          Guice.createInjector(new Module[] {
            new FlowManagerModules().getDistributedModules(),
            new DataFabricModules().getDistributedModules()
          });
      } else {
        injector =
          Guice.createInjector(new Module[] {
            new FlowManagerModules().getDistributedModules(),
            new DataFabricModules().getSingleNodeModules()
          });
      }

      FlowManagerServer server =
        injector.getInstance(FlowManagerServer.class);
      // The raw argument array is handed on together with the configuration.
      server.start(args, conf);
    } catch (Exception e) {
      Log.error("Server failed to start. Reason : {}",
        e.getMessage());
    }
  }

  /**
   * Main method to start from command line.
   * @param args command line arguments.
   */
  public static void main(String[] args) {
    new FlowManagerMain().doMain(args);
  }
}
