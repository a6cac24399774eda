package com.meltalia.common.discovery;

/**
 * Raised when service discovery fails.
 */
public class ServiceDiscoveryClientException extends Exception {
  /**
   * Keeps the discovery or zookeeper failure as its cause.
   */
  public ServiceDiscoveryClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
