package com.meltalia.common.zookeeper;

import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.CuratorFrameworkFactory;
import com.netflix.curator.retry.RetryNTimes;

/**
 * Provides started Curator clients to a zookeeper ensemble.
 */
public final class ZookeeperClientProvider {

  /**
   * @return a started client that retries an operation once after the given sleep.
   */
  public static CuratorFramework getClient(String connectionString, int sleepMsBetweenRetries) {
    // Retries once, sleeping the given milliseconds before the retry.
    return getClient(connectionString, 1, sleepMsBetweenRetries);
  }

  /**
   * @return a started client that retries an operation up to retries times.
   */
  public static CuratorFramework getClient(String connectionString, int retries,
                                           int sleepMsBetweenRetries) {
    CuratorFramework client = CuratorFrameworkFactory.newClient(connectionString,
      new RetryNTimes(retries, sleepMsBetweenRetries));
    // Started before it is returned; the caller owns the client and must close it.
    client.start();
    return client;
  }
}
