/*
 * Hosts the FAR Thrift endpoint as a registered server named far-service. configure builds a
 * ZooKeeper client, a Storage over the Hadoop FileSystem, a FARServiceHandler behind
 * FARServiceImpl and a half-sync/half-async THsHaServer, then returns the host, port and thread
 * count to advertise. start hands back a thread that runs the serve loop, ruok reports whether the
 * server is serving, and stop tears the pieces down. configure must run first, because it assigns
 * the server and the other fields that the later calls use.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.AbstractRegisteredServer;
import com.meltalia.common.service.RegisteredServerInfo;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.manager.server.FARServer;
import com.meltalia.flow.manager.stubs.FARService;
import com.google.common.io.Closeables;
import com.google.inject.Inject;
import com.netflix.curator.framework.CuratorFramework;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.thrift.server.THsHaServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FARRegisteredServer extends AbstractRegisteredServer implements FARServer {
  private static final Logger LOG = LoggerFactory.getLogger(FARRegisteredServer.class);

  private ExecutorService executorService;
  private CuratorFramework client;
  private FARServiceHandler serviceHandler;
  /**
   * Injected, and used only to build the service handler in configure.
   */
  private final OperationExecutor operationExecutor;
  private THsHaServer server;

  @Inject
  public FARRegisteredServer(OperationExecutor opex) {
    this.operationExecutor = opex;
    setServerName("far-service");
  }

  /**
   * Failure returns null rather than throwing: each exception is logged and stop releases what was
   * already created, so callers must treat null as a failed configuration.
   */
  protected RegisteredServerInfo configure(String[] args, CConfiguration conf) {
    String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
    try {
      executorService   = Executors.newCachedThreadPool();
      client = ZookeeperClientProvider.getClient(zkEnsemble, 10, 250);

      Configuration configuration = new Configuration();
      // Copies Hadoop's default filesystem into conf, so the Storage built next sees the same
      // filesystem as the FileSystem it is given.
      conf.set("fs.defaultFS", configuration.get("fs.defaultFS"));
      Storage storage = new Storage(FileSystem.get(configuration), conf);

      // Defaults are port 45000 and 2 worker threads.
      int listenPort = conf.getInt("resource.manager.server.port", 45000);
      int threads = conf.getInt("resource.manager.server.threads", 2);
      String serverAddress = conf.get("resource.manager.server.address", "0.0.0.0");
      // The listening socket and the advertised host are both taken from this resolved address.
      InetAddress listenAddress =  getServerInetAddress(conf.get("resource.manager.server.address"));
      LOG.info("FAR Server starting on {}:{}", listenAddress.getHostAddress(), listenPort);

      InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, listenPort);
      serviceHandler = new FARServiceHandler(client, storage, operationExecutor, conf);
      FARServiceImpl service = new FARServiceImpl(serviceHandler);

      THsHaServer.Args serverArgs = new THsHaServer
        .Args(new TNonblockingServerSocket(new InetSocketAddress(listenAddress, listenPort)))
        .executorService(executorService)
        .processor(new FARService.Processor<FARService.Iface>(service))
        .workerThreads(threads);
      // Caps how many bytes one incoming frame may buffer, using a limit derived from conf.
      serverArgs.maxReadBufferBytes = getMaxReadBuffer(conf);

      server = new THsHaServer(serverArgs);

      // The "thread" payload publishes the worker count as a string, for example "2" with the
      // defaults.
      RegisteredServerInfo info = new RegisteredServerInfo(listenAddress.getHostAddress(), listenPort);
      info.addPayload("thread", Integer.toString(threads));
      return info;
    } catch (IOException e) {
      LOG.error("Failed to create FARService server. Reason : {}", e.getMessage());
      stop();
    } catch (TTransportException e) {
      LOG.error("Failed to create HsHa FARService server. Reason : {}", e.getMessage());
      stop();
    } catch (Exception e) {
      LOG.error("Failed to create FARService server. Reason : {}", e.getMessage());
      stop();
    }
    return null;
  }

  /**
   * The thread is returned unstarted; when run, serve() blocks until the server is stopped, and it
   * needs the server that configure created.
   */
  protected Thread start() {
    return new Thread(new Runnable() {
      @Override
      public void run() {
        server.serve();
      }
    });
  }

  /**
   * Null checks cover a configure that failed before the server or executor existed.
   */
  protected void stop() {
    Closeables.closeQuietly(client);
    Stoppables.stopQuietly(serviceHandler, "Shutting down of FAR Registered service.");
    if(server != null) {
      server.stop();
    }
    if(executorService != null) {
      executorService.shutdown();
    }
  }

  protected boolean ruok() {
    if(server.isServing()) {
      return true;
    }
    return false;
  }

}
