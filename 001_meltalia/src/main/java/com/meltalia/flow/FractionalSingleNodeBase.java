package com.meltalia.flow;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.manager.client.FlowClient;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.meltalia.flow.runtime.FARModules;
import com.meltalia.flow.runtime.FlowManagerModules;
import com.meltalia.metrics2.collector.MetricsCollectionServerInterface;
import com.meltalia.metrics2.frontend.MetricsFrontendServerInterface;
import com.meltalia.runtime.MetricsModules;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Base class for the individual tests. This class is in charge of setting up
 * a single node with the necessary services on which test cases can be
 * executed against.
 */
public abstract class FractionalSingleNodeBase {
  /**
   * In memory zookeeper.
   */
  private static InMemoryZookeeper zookeeper;

  /**
   * Flow manager.
   */
  private static FlowManagerServer flowServer;

  /**
   * Metrics collection server.
   */
  private static MetricsCollectionServerInterface metricsCollectionServerInterface;

  /**
   * Metrics frontend server.
   */
  private static MetricsFrontendServerInterface metricsFrontendServerInterface;

  /**
   * FAR Server - for deployment.
   */
  private static FARServer farServer;

  /**
   * Configuration for different services used by the test cases.
   */
  private static CConfiguration configuration;
  /**
   * Never assigned; client below is the one getClient returns.
   */
  private static FlowClient flowClientClient = null;
  private static int farPort;
  private static int fmPort;
  private static int msPort;
  private static int msfPort;
  private static FlowClient client;

  /**
   * Runs once per test class; every subclass gets a new zookeeper, ports and servers.
   */
  @BeforeClass
  public static void before() throws Exception {
    configuration = CConfiguration.create();

    // Injector providing the in-memory modules for FAR storage, flow manager,
    // data fabric and metrics.
    Injector injector = Guice.createInjector(
      new FARModules().getInMemoryModules(),
      new FlowManagerModules().getInMemoryModules(),
      new DataFabricModules().getInMemoryModules(),
      new MetricsModules().getInMemoryModules()
    );

    // Create in memory zookeeper for leader election to kick in.
    zookeeper = new InMemoryZookeeper();

    // There seems to be some issues where Zookeeper takes sometime to kick in and then
    // ready to form leader each. So we need to wait.
    Thread.sleep(1000);

    // Update the zookeeer connection string to point to using thiswhen needed to connect to
    // this zookeeper.
    configuration.set("zookeeper.quorum", zookeeper.getConnectionString());

    // dynamically find free ports for the servers.
    farPort = PortDetector.findFreePort();
    fmPort = PortDetector.findFreePort();
    msPort = PortDetector.findFreePort();
    msfPort = PortDetector.findFreePort();

    configuration.set("resource.manager.server.port", String.valueOf(farPort));
    configuration.set("flow.manager.server.port", String.valueOf(fmPort));
    configuration.set("overlord.metrics.collection.server.port", String.valueOf(msPort));
    configuration.set("overlord.metrics.frontend.server.port", String.valueOf(msfPort));
    configuration.set("resource.manager.cloud.hostname", "localhost");
    // Points the resource manager client at the FAR server started here, on the same port.
    configuration.set("resource.manager.cloud.port", String.valueOf(farPort));
    // The timestamp gives each run a separate in-memory database, so state from an earlier class
    // in the same JVM is not reused.
    configuration.set("state.storage.connection.url", "jdbc:hsqldb:mem:fmgrtest_" + System.currentTimeMillis());
    configuration.set("overlord.metrics.connection.url", "jdbc:hsqldb:mem:metricsdb_" + System.currentTimeMillis());

    // Instances come from the injector, so the in-memory modules above decide their
    // implementations.
    flowServer = injector.getInstance(FlowManagerServer.class);
    farServer = injector.getInstance(FARServer.class);

    metricsCollectionServerInterface = injector.getInstance(MetricsCollectionServerInterface.class);
    metricsFrontendServerInterface = injector.getInstance(MetricsFrontendServerInterface.class);

    // Start the metrics, resource manager and flow manager server
    metricsCollectionServerInterface.start(new String[] { }, configuration);
    metricsFrontendServerInterface.start(new String[] { }, configuration);
    farServer.start(new String[] { }, configuration);
    flowServer.start(new String[] { }, configuration);

    // We need to wait for the flow server to finish initialization, otherwise
    // all we see is that the connection is refused while connecting to it during
    // setup and fails the tests.
    Thread.sleep(1000);

    // Created after the wait because it connects to the flow manager using the configured port.
    client = new FlowClient(configuration);
  }

  /**
   * Null checks allow teardown after a setup that failed partway.
   */
  @AfterClass
  public static void after() throws Exception {
    // Close metrics server
    if (metricsCollectionServerInterface != null) {
      metricsCollectionServerInterface.stop(true);
    }

    if (metricsFrontendServerInterface != null) {
      metricsFrontendServerInterface.stop(true);
    }

    // Close resource manager.
    if(farServer != null) {
      farServer.stop(true);
    }

    // Close flow manager.
    if(flowServer != null) {
      flowServer.stop(true);
    }

    //Stop zookeeper
    Closeables.closeQuietly(zookeeper);
  }

  protected final CConfiguration getConfiguration() {
    return configuration;
  }

  protected final FlowClient getClient() {
    return client;
  }
}
