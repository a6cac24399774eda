package com.meltalia.common.service;

import com.meltalia.common.conf.CConfiguration;

/**
 * A server that is started with command line arguments and a configuration.
 */
public interface Server {
  /**
   * Starts the server from its arguments and configuration; failures surface as ServerException.
   */
  void start(String[] args, CConfiguration conf) throws ServerException;

  void stop(boolean now) throws ServerException;
}
