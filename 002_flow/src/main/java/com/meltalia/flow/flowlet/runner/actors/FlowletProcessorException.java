package com.meltalia.flow.flowlet.runner.actors;

/**
 * Exception thrown by Flowlet Processor.
 */
public final class FlowletProcessorException extends RuntimeException {

  /**
   * Constructor that takes nothing.
   */
  public FlowletProcessorException() {
  }

  /**
   * Constructor that takes a throwable.
   *
   * @param throwable Exception to encapsulate.
   */
  public FlowletProcessorException(final Throwable throwable) {
    super(throwable);
  }

  /**
   * Construct with a string.
   *
   * @param message to be set for this exception.
   */
  public FlowletProcessorException(final String message) {
    super(message);
  }

  /**
   * Constructor that takes a string and creates an exception
   * object.
   *
   * @param message to be set for this exception.
   * @param throwable Exception to encapsulate
   */
  public FlowletProcessorException(final String message,
                                   final Throwable throwable) {
    super(message, throwable);
  }
}
