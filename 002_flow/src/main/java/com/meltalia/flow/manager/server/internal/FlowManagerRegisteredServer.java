package com.meltalia.flow.manager.server.internal;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.meltalia.common.service.AbstractRegisteredServer;
import com.meltalia.common.service.RegisteredServerInfo;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.manager.server.FlowManagerServer;
import com.meltalia.flow.manager.server.FlowServiceHandler;
import com.meltalia.flow.manager.stubs.FlowService;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.netflix.curator.framework.CuratorFramework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow manager's registered server with service discovery framework.
 */
public final class FlowManagerRegisteredServer extends AbstractRegisteredServer
  implements FlowManagerServer {
  private static final Logger LOG =
    LoggerFactory.getLogger(FlowManagerRegisteredServer.class);

  /**
   * Cached thread pool for assisting {@link THsHaServer}.
   */
  private ExecutorService executorService;

  /**
   * Zookeeper client.
   */
  private CuratorFramework client;

  /**
   * Handler backing the flow manager thrift service.
   */
  private FlowServiceHandler serviceHandler;

  /**
   * Operation executor.
   */
  private final OperationExecutor operationExecutor;

  /**
   * Non-blocking thrift server.
   */
  private THsHaServer server;


  @Inject
  public FlowManagerRegisteredServer(OperationExecutor operationExecutor) {
    this.operationExecutor = operationExecutor;
    setServerName("flow-service");
  }

  /**
   * Creates the non-blocking thrift server for the flow service.
   *
   * @param args   command line arguments
   * @param conf   configuration of the server.
   * @return       host and port to be registered with service discovery, or null on failure.
   */
  @Override
  protected RegisteredServerInfo configure(String[] args, CConfiguration conf) {
    // The ZooKeeper quorum falls back to a local single-node ensemble when the configuration sets
    // none.
    String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
    try {
      client = ZookeeperClientProvider.getClient(zkEnsemble, 1800, 1000);
      // One cached pool is shared by the service handler and the thrift server, so shutting it
      // down in stop() affects both.
      executorService = Executors.newCachedThreadPool();
      serviceHandler = new DistributedFlowServiceHandler(client, conf, executorService);
      int listenPort    = conf.getInt("flow.manager.server.port", 45001);
      int threads       = conf.getInt("flow.manager.server.threads", 2);
      // The address is resolved before the socket is opened; an unresolvable name ends here as an
      // UnknownHostException.
      InetAddress listenAddress = getServerInetAddress(conf.get("flow.manager.server.address"));
      LOG.info("Server starting on {}:{}", listenAddress.getHostAddress(), listenPort);
      FlowServiceImpl serviceImpl = new FlowServiceImpl(serviceHandler);
      THsHaServer.Args serverArgs =
        new THsHaServer.Args(new TNonblockingServerSocket(
          new InetSocketAddress(listenAddress, listenPort)))
          .executorService(executorService)
          .processor(new FlowService.Processor<FlowService.Iface>(serviceImpl)).workerThreads(threads);
      // The read buffer limit caps how many bytes the non-blocking server will allocate for a
      // single incoming frame.
      serverArgs.maxReadBufferBytes = getMaxReadBuffer(conf);
      server = new THsHaServer(serverArgs);
      OverlordMetricsReporter.enable(1L, TimeUnit.SECONDS, conf);
      // Service discovery records the host name rather than the numeric address that was logged
      // above.
      RegisteredServerInfo info = new RegisteredServerInfo(listenAddress.getHostName(), listenPort);
      // The worker thread count travels with the registration so that discovery clients can read
      // it.
      info.addPayload("threads", Integer.toString(threads));
      return info;
    } catch (UnknownHostException e) {
      LOG.error("Starting service on unknow host. Reason : {}", e.getMessage());
      // Any failure releases whatever was already created, and null is returned to signal that no
      // registration should happen.
      stop();
    } catch (IOException e) {
      LOG.error("Failed to create Flow Manager service. Reason : {}", e.getMessage());
      stop();
    } catch (TTransportException e) {
      LOG.error("Non-blocking server error. Reason : {}", e.getMessage());
      stop();
    }
    return null;
  }

  /**
   * Creates the thread that runs the server for {@link com.meltalia.flow.manager.stubs.FlowService}.
   * @return Instance of {@link Thread}.
   */
  @Override
  protected Thread start() {
    // The thread is only created here; the caller is responsible for starting it, and serve()
    // blocks until the server is stopped.
    return new Thread(new Runnable() {
      @Override
      public void run() {
        server.serve();
      }
    });
  }

  /**
   * Stops the server and closes the zookeeper client.
   */
  @Override
  protected void stop() {
    // Each resource is released quietly and checked for null, since stop() also runs after a
    // partial configure().
    Closeables.closeQuietly(client);
    Stoppables.stopQuietly(serviceHandler, "Shutting down of flow manager registered service.");
    if(server != null) {
      server.stop();
    }
    if(executorService != null) {
      executorService.shutdown();
    }
  }

  /**
   * Checks if the thrift server is alive and ready to serve.
   *
   * @return true if the server is ready; false otherwise.
   */
  @Override
  protected boolean ruok() {
    // This dereferences server without a check, so it assumes configure() succeeded.
    if(server.isServing()) {
      return true;
    }
    return false;
  }
}
