/*
 * Pairs a failure type with a message.
 */
package com.meltalia.api.flow.flowlet;

/**
 * Why processing a tuple failed.
 */
public class FailureReason {
  public enum Type {
    IO_ERROR,
    UNKNOWN
  }

  private final Type type;
  private final String message;

  public FailureReason(Type type, String message) {
    this.type = type;
    this.message = message;
  }

  @Override
  public String toString() {
    // Type IO_ERROR with message "disk full" prints "IO_ERROR: disk full". A null message prints
    // as "null".
    return type + ": " + message;
  }
}
