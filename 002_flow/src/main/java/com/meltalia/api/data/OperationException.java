package com.meltalia.api.data;

/**
 * Thrown when the data fabric fails to execute an operation.
 */
public class OperationException extends Exception {
  public OperationException(String message) {
    super(message);
  }

  /**
   * Returns the same text as getMessage.
   */
  public String getStatusMessage() {
    return getMessage();
  }
}
