package com.meltalia.common.service;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.discovery.ServiceDiscoveryClient;
import com.meltalia.common.discovery.ServiceDiscoveryClientException;
import com.google.common.io.Closeables;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A server that registers itself with service discovery under its server name. {@link #start}
 * configures the server, registers it, runs its thread, checks it is serving and then blocks
 * until {@link #stop(boolean)} is called.
 */
public abstract class AbstractRegisteredServer implements Server {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractRegisteredServer.class);

  /**
   * Released by stop(boolean); start blocks on it until then.
   */
  private final CountDownLatch stopped = new CountDownLatch(1);
  private String serverName;
  private ServiceDiscoveryClient discoveryClient;

  /**
   * @return address and port to register, or null when configuration failed.
   */
  protected abstract RegisteredServerInfo configure(String[] args, CConfiguration conf);

  /**
   * @return an unstarted thread that runs the server.
   */
  protected abstract Thread start();

  protected abstract void stop();

  /**
   * @return true when the server is serving.
   */
  protected abstract boolean ruok();

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  /**
   * @return the address of the given host name, or the local host when none is given.
   */
  protected InetAddress getServerInetAddress(String address) throws UnknownHostException {
    if(address == null) {
      return InetAddress.getLocalHost();
    }
    return InetAddress.getByName(address);
  }

  protected long getMaxReadBuffer(CConfiguration conf) {
    // Defaults to 1048576, which is 1024 * 1024.
    return conf.getLong("thrift.max.read.buffer", 1048576);
  }

  @Override
  public final void start(String[] args, CConfiguration conf) throws ServerException {
    RegisteredServerInfo info = configure(args, conf);
    if(info == null) {
      throw new ServerException("Configuration of " + serverName + " failed.");
    }
    try {
      discoveryClient = new ServiceDiscoveryClient(conf.get("zookeeper.quorum", "localhost:2181"));
      discoveryClient.register(serverName, info.getAddress(), info.getPort(), info.getPayload());
    } catch (ServiceDiscoveryClientException e) {
      // discoveryClient may still be null here; closeQuietly accepts that.
      stop(true);
      throw new ServerException("Failed to register " + serverName + " with service discovery.", e);
    }
    Thread thread = start();
    thread.setName(serverName + "-Thread");
    thread.start();
    try {
      // Polls up to 50 times, 100 ms apart: about 5 seconds for the server to report serving.
      for(int i = 0; i < 50 && !ruok(); ++i) {
        Thread.sleep(100);
      }
      // Checked once more after the last sleep, so a server ready at the end still counts.
      if(!ruok()) {
        stop(true);
        throw new ServerException("Server " + serverName + " is not serving.");
      }
      LOG.info("Server {} started on {}:{}", serverName, info.getAddress(), info.getPort());
      // Blocks the caller until stop(boolean) counts the latch down.
      stopped.await();
    } catch (InterruptedException e) {
      // Keep the interrupt flag for the caller, then stop.
      Thread.currentThread().interrupt();
      stop(true);
    }
  }

  /**
   * Unregisters the server from service discovery and stops it.
   */
  @Override
  public final void stop(boolean now) {
    // Unregister first, so clients stop finding the server before it stops.
    Closeables.closeQuietly(discoveryClient);
    stop();
    stopped.countDown();
  }
}
