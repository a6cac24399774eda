/*
 * Unchecked counterpart of FlowRunnerException, so callers need not declare it. It takes a
 * message, a cause, or both.
 */
package com.meltalia.api.flow;

/**
 * Raised when a master runner fails.
 */
public class MasterRunnerException extends RuntimeException {
  public MasterRunnerException(String message) {
    super(message);
  }

  public MasterRunnerException(String message, Throwable cause) {
    super(message, cause);
  }

  public MasterRunnerException(Throwable cause) {
    super(cause);
  }
}
