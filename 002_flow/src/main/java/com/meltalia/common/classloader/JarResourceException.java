package com.meltalia.common.classloader;

/**
 * Raised when a jar cannot be read.
 */
public class JarResourceException extends Exception {
  /**
   * Wraps the error that made the jar unreadable.
   */
  public JarResourceException(String message, Throwable cause) {
    super(message, cause);
  }
}
