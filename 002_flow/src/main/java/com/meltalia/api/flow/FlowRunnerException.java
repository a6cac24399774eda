/*
 * Checked exception for flow runner failures. It can be built from a message, a message with a
 * cause, or a cause alone.
 */
package com.meltalia.api.flow;

/**
 * Raised when a flow runner fails.
 */
public class FlowRunnerException extends Exception {
  public FlowRunnerException(String message) {
    super(message);
  }

  public FlowRunnerException(String message, Throwable cause) {
    super(message, cause);
  }

  public FlowRunnerException(Throwable cause) {
    super(cause);
  }
}
