package com.meltalia.common.builder;

/**
 * Raised when a {@link Builder} cannot build its object.
 */
public class BuilderException extends Exception {
  /**
   * Holds a message only; no cause is kept.
   */
  public BuilderException(String message) {
    super(message);
  }
}
