package com.meltalia.flow.manager.server.internal;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.discovery.ServiceDiscoveryClient;
import com.meltalia.common.discovery.ServiceDiscoveryClientException;
import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.meltalia.common.service.RegisteredServerInfo;
import com.meltalia.common.service.ServerException;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.meltalia.flow.manager.server.FlowServiceHandler;
import com.meltalia.flow.manager.stubs.FlowService;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.netflix.curator.framework.CuratorFramework;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiates a thrift service at the port specified in the configuration.
 */
public final class FlowManagerSingleNodeServer  implements FlowManagerServer {
  /**
   * Logger instance.
   */
  private static final Logger LOG =
    LoggerFactory.getLogger(FlowManagerSingleNodeServer.class);

  /**
   * Cached thread pool.
   */
  private ExecutorService executorService;

  /**
   * Zookeeper Client.
   */
  private CuratorFramework client;

  /**
   * Instantiation of Flow Service Handler.
   */
  private FlowServiceHandler serviceHandler;

  /**
   * Operation executor used by the service handler.
   */
  private final OperationExecutor operationExecutor;

  /**
   * Half-sync/half-async thrift server.
   */
  private THsHaServer server;

  @Inject
  public FlowManagerSingleNodeServer(OperationExecutor operationExecutor) {
    this.operationExecutor = operationExecutor;
  }

  /**
   * Starts the server for {@link com.meltalia.flow.manager.stubs.FlowService}
   * and registers it with service discovery.
   *
   * @param args command line arguments.
   * @param conf configuration of the server.
   */
  @Override
  public void start(String[] args, CConfiguration conf) throws ServerException {
    String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
    try {
      // The pool is created before the ZooKeeper client, the reverse of the order in the
      // registered server; a failed start closes both through stop().
      executorService = Executors.newCachedThreadPool();
      client = ZookeeperClientProvider.getClient(zkEnsemble, 1800, 1000);

      // The in-memory handler is given the operation executor directly, which the distributed
      // handler does not receive.
      serviceHandler = new InMemoryFlowServiceHandler(client, conf, operationExecutor, executorService);
      int port    = conf.getInt("flow.manager.server.port", 45001);
      int threads = conf.getInt("flow.manager.server.threads", 2);

      FlowServiceImpl serviceImpl = new FlowServiceImpl(serviceHandler);
      THsHaServer.Args serverArgs =
        new THsHaServer.Args(new TNonblockingServerSocket(port))
          .executorService(executorService)
          .processor(new FlowService.Processor<FlowService.Iface>(serviceImpl)).workerThreads(threads);
      OverlordMetricsReporter.enable(1L, TimeUnit.SECONDS, conf);
      // The read buffer limit is fixed at 1 MiB (1048576 bytes) rather than read from
      // configuration.
      serverArgs.maxReadBufferBytes = 1048576;
      server = new THsHaServer(serverArgs);
      LOG.info("Starting Flow service on port {}", port);
      // Spawn a thread to start the server.
      new Thread( new Runnable() {
        @Override
        public void run() {
          server.serve();
        }
      }).start();
      // Registered the service.
      try {
        // Registration always advertises localhost, so only clients on the same host can reach the
        // server through discovery.
        RegisteredServerInfo info = new RegisteredServerInfo("localhost", port);
        info.addPayload("threads", Integer.toString(threads));
        ServiceDiscoveryClient discoveryClient = new ServiceDiscoveryClient(zkEnsemble);
        discoveryClient.register("flow-service", info.getAddress(),
                        info.getPort(), info.getPayload());
      } catch (ServiceDiscoveryClientException e) {
        String message = "Error registering flow service with service discovery: " + e.getMessage();
        LOG.error(message);
        stop(true);
        throw new ServerException(message, e);
      }
    } catch (TTransportException e) {
      LOG.error("Non-blocking server error. Reason : {}", e.getMessage());
      stop(true);
      throw new ServerException("Non-blocking server error. Reason : " + e.getMessage(), e);
    }
  }

  /**
   * Stops the server if necessary.
   *
   * @param now shutdown immediately.
   */
  @Override
  public void stop(boolean now) throws ServerException {
    // The argument now has no effect.
    if(server!=null) {
      server.stop();
    }
    Stoppables.stopQuietly(serviceHandler, "Shutting down of flow service.");
    Closeables.closeQuietly(client);
    if(executorService != null) {
      executorService.shutdown();
    }
  }
}
