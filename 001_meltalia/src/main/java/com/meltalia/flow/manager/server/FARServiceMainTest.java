/*
 * Starts a FARServer built from the distributed flow modules and the in-memory data fabric
 * modules, with the ZooKeeper quorum pointed at an in-memory ZooKeeper. A second thread stops the
 * server. That thread waits ten seconds, looks up the "far-manager" provider through service
 * discovery, picks an instance with a random strategy, and then calls stop(true). The in-memory
 * ZooKeeper is closed when the test ends, whether or not it failed.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.discovery.ServiceDiscoveryClient;
import com.meltalia.common.discovery.ServiceDiscoveryClientException;
import com.meltalia.common.discovery.ServicePayload;
import com.meltalia.common.options.Option;
import com.meltalia.common.options.OptionsParser;
import com.meltalia.common.service.ServerException;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.runtime.FARModules;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.curator.x.discovery.ProviderStrategy;
import com.netflix.curator.x.discovery.strategies.RandomStrategy;

import org.junit.Test;

/**
 * Tests starting and stopping of {@code FARServer}.
 */
public class FARServiceMainTest {
  /**
   * Filled by OptionsParser.init from the --zk= argument; it is read both for the quorum setting
   * and by the shutdown thread.
   */
  @Option
  private String zk = null;

  @Test
  public void testFARServiceMain() throws Exception {
    InMemoryZookeeper zookeeper = new InMemoryZookeeper();
    String args[] = { "--zk=" + zookeeper.getConnectionString() };
    OptionsParser.init(this, args, "testFARService", "0.1.0", System.out);
    try {
      CConfiguration conf = CConfiguration.create();
      if(zk != null) {
        conf.set("zookeeper.quorum", zk);
      } else {
        // Used only if option parsing left zk null.
        conf.set("zookeeper.quorum", "localhost:2181");
      }

      Injector injector = Guice.createInjector(
        new Module[] { new FARModules().getDistributedModules(),
                       new DataFabricModules().getInMemoryModules() }
        );
      final FARServer service = injector.getInstance(FARServer.class);

      // After 10 seconds issue shutdown.
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          ServiceDiscoveryClient gateway = null;
          try {
            Thread.sleep(10000);
            gateway = new ServiceDiscoveryClient(zk);
            ProviderStrategy<ServicePayload> strategy =
              new RandomStrategy<ServicePayload>();
            ServiceDiscoveryClient.ServiceProvider provider =
              gateway.getServiceProvider("far-manager");
            strategy.getInstance(provider);
            service.stop(true);
          } catch (ServerException e) {
            e.printStackTrace();
          } catch (InterruptedException e) {
            e.printStackTrace();
          } catch (ServiceDiscoveryClientException e) {
            e.printStackTrace();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            // closeQuietly accepts null, which is what gateway holds if the sleep is interrupted
            // before the discovery client is created.
            Closeables.closeQuietly(gateway);
          }

          System.out.println("Monitored server shutdown");
        }
      });
      // The thread is started before service.start so the ten-second shutdown timer runs alongside
      // the server.
      thread.start();

      service.start(args, conf);
    } catch (Exception e) {
      e.printStackTrace();
      // The exception is printed and then rethrown, so the test still fails.
      throw e;
    } finally {
      Closeables.closeQuietly(zookeeper);
    }
  }
}
