package com.meltalia.flow.runtime;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.options.Option;
import com.meltalia.common.options.OptionsParser;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.meltalia.metrics2.collector.MetricsCollectionServerInterface;
import com.meltalia.metrics2.frontend.MetricsFrontendServerInterface;
import com.meltalia.runtime.MetricsModules;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class for single-node mode: the metrics servers, the FAR service and the flow manager in
 * one process over one in-memory data fabric; flows and query providers run inside it.
 */
public class SingleNodeMain {
  private static final Logger Log =
    LoggerFactory.getLogger(SingleNodeMain.class);

  @Option
  private String zookeeper = null;

  public void doMain(String[] args) {
    // Fills the @Option fields from args before zookeeper is read below.
    OptionsParser.init(this, args, "Single Node", "0.1.0", System.out);
    try {
      CConfiguration conf = CConfiguration.create();
      if(zookeeper != null) {
        conf.set("zookeeper.quorum", zookeeper);
      }
      // All four module sets are single-node and share one injector, so the servers get the same
      // bindings.
      Injector injector = Guice.createInjector(
        new FARModules().getSingleNodeModules(),
        new FlowManagerModules().getSingleNodeModules(),
        new DataFabricModules().getSingleNodeModules(),
        new MetricsModules().getSingleNodeModules());
      // Started in order: metrics collection, metrics front-end, FAR, flow manager. An exception
      // from one leaves the later ones unstarted.
      injector.getInstance(MetricsCollectionServerInterface.class).start(args, conf);
      injector.getInstance(MetricsFrontendServerInterface.class).start(args, conf);
      injector.getInstance(FARServer.class).start(args, conf);
      injector.getInstance(FlowManagerServer.class).start(args, conf);
      // The servers serve on their own threads; stay up until the process is killed.
      Thread.currentThread().join();
    } catch (Exception e) {
      // Both a startup failure and an interrupt while joining end up here and are logged the same
      // way.
      Log.error("Server failed to start. Reason : {}", e.getMessage());
    }
  }

  public static void main(String[] args) {
    new SingleNodeMain().doMain(args);
  }
}
