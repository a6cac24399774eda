package com.meltalia.common.service;

/**
 * Raised when a {@link Server} fails to start or stop.
 */
public class ServerException extends Exception {
  public ServerException(String message) {
    super(message);
  }

  /**
   * Keeps the underlying failure as the cause so its stack trace is not lost.
   */
  public ServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
