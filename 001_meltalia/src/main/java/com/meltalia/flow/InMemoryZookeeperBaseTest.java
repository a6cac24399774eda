package com.meltalia.flow;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.utils.EnsurePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-class fixture: a fresh in-memory zookeeper, a Curator client and a configuration whose
 * zookeeper.quorum points at it.
 */
public class InMemoryZookeeperBaseTest {
  private static final Logger Log = LoggerFactory.getLogger(InMemoryZookeeperBaseTest.class);

  /**
   * In-memory zookeeper server.
   */
  protected static InMemoryZookeeper server;

  /**
   * Curator framework to talk to the zookeeper.
   */
  protected static CuratorFramework client;

  /**
   * Configuration to be used by all the test cases for reading in configuration.
   */
  protected static CConfiguration configuration;

  @BeforeClass
  public static void setupServer() throws Exception {
    // Read in the configuration.
    configuration = CConfiguration.create();

    // Start in-memory zookeeper.
    server = new InMemoryZookeeper();

    // Allocate client to talk to zookeeper server.
    client = ZookeeperClientProvider.getClient(server.getConnectionString(), 1000);

    // Using the allocated resource configure so any code can pick it up.
    configuration.set("zookeeper.quorum", server.getConnectionString());
  }

  @AfterClass
  public static void tearDownServer() throws Exception {
    // Closed quietly so a failure closing the server does not keep the client from being closed.
    Closeables.closeQuietly(server);
    Closeables.closeQuietly(client);
  }

  public static CConfiguration getConfiguration() {
    return configuration;
  }

  public static String getConnectionString() {
    return server.getConnectionString();
  }

  public static CuratorFramework getZookeeperClient() {
    return client;
  }

  /**
   * Creates the path and any missing parents; returns false and logs on failure instead of
   * throwing.
   */
  public static boolean createPath(String path) {
    EnsurePath ensurePath = new EnsurePath(path);
    try {
      ensurePath.ensure(getZookeeperClient().getZookeeperClient());
      return true;
    } catch (Exception e) {
      Log.error("Failed to create path {}. Reason : {}", path, e.getMessage());
    }
    return false;
  }

  /**
   * Ensures the node exists first because setData fails on a missing node; the existing data is
   * then replaced.
   */
  public static boolean addDataToNode(String path, byte [] data) {
    if(! createPath(path)) {
      return false;
    }
    try {
      getZookeeperClient().setData().forPath(path, data);
      return true;
    } catch (Exception e) {
      Log.error("Failed to add data to node {}. Reason : {}.", path, e.getMessage());
    }
    return false;
  }
}
