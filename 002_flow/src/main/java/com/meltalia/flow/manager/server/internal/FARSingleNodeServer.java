/*
 * Runs the FAR Thrift service inside a single process, with no registration. start wires a
 * ZooKeeper client, a Storage over the default Hadoop FileSystem, a FARServiceHandler behind
 * FARServiceImpl, and a THsHaServer on the configured port. It then launches a thread for the
 * serve loop and returns at once. stop(boolean) shuts down the server, the handler, the ZooKeeper
 * client and the executor, in that order. start calls stop itself when setup fails.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.ServerException;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.stubs.FARService;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.netflix.curator.framework.CuratorFramework;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class FARSingleNodeServer starts an instance of {@link FARService} in singlenode mode.
 */
public final class FARSingleNodeServer implements FARServer {
  private static final Logger LOG = LoggerFactory.getLogger(FARSingleNodeServer.class);

  private ExecutorService executorService;
  private CuratorFramework client;
  private FARServiceHandler serviceHandler;
  private final OperationExecutor operationExecutor;
  private THsHaServer server;

  @Inject
  public FARSingleNodeServer(OperationExecutor operationExecutor) {
    this.operationExecutor = operationExecutor;
  }

  /**
   * Starts an instance of FARService.
   *
   * @param args arguments
   * @param conf instance of {@link CConfiguration}
   * @throws ServerException
   */
  @Override
  public void start(String[] args, CConfiguration conf)
      throws ServerException {
    String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
    try {
      executorService   = Executors.newCachedThreadPool();
      client = ZookeeperClientProvider.getClient(zkEnsemble, 1800, 1000);

      Configuration configuration = new Configuration();
      Storage storage = new Storage(FileSystem.get(configuration), conf);

      // Same keys and defaults as the registered server: port 45000 and 2 worker threads.
      int port = conf.getInt("resource.manager.server.port", 45000);
      int threads = conf.getInt("resource.manager.server.threads", 2);

      serviceHandler = new FARServiceHandler(client, storage, operationExecutor, conf);
      FARServiceImpl service = new FARServiceImpl(serviceHandler);

      LOG.info("Starting FAR service on port {}", port);

      // Bound by port alone, so it listens on every local interface rather than on a configured
      // address.
      THsHaServer.Args serverArgs = new THsHaServer
        .Args(new TNonblockingServerSocket(port))
        .executorService(executorService)
        .processor(new FARService.Processor<FARService.Iface>(service))
        .workerThreads(threads);
      // Fixed at 1048576 bytes (1 MiB) per read buffer instead of being read from conf.
      serverArgs.maxReadBufferBytes = 1048576L;

      server = new THsHaServer(serverArgs);
      // serve() blocks, so it runs on its own thread; start returns once the thread is launched,
      // not once the server is accepting calls.
      Thread thread = new Thread(new Runnable() {
        public void run() {
          server.serve();
        }
      });
      thread.start();

    } catch (IOException e) {
      LOG.error("Failed to initialize storage handler. Reason : {}", e.getMessage());
      // Releases whatever was created before the failure, then rethrows as a ServerException that
      // keeps the original cause.
      stop(true);
      throw new ServerException("Failed to initialize storage handler. Reason : " + e.getMessage(), e);
    } catch (TTransportException e) {
      LOG.error("Non blocking server error. Reason : {}", e.getMessage());
      stop(true);
      throw new ServerException("Non blocking server error. Reason : " + e.getMessage(), e);
    }
  }

  /**
   * Stop the FAR Service.
   *
   * @param now flag to stop NOW.
   * @throws ServerException
   */
  public void stop(boolean now)
      throws ServerException {
    // The server is stopped before the handler, so requests are cut off first; the null checks
    // cover a start that failed part way through.
    if(server != null) {
      server.stop();
    }
    Stoppables.stopQuietly(serviceHandler, "Shutting down of FAR service.");
    Closeables.closeQuietly(client);
    if(executorService != null) {
      executorService.shutdown();
    }
  }

}
