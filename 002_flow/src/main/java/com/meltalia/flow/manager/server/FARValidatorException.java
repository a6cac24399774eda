/*
 * Unchecked exception whose only content is the reason string, used as its message.
 */
package com.meltalia.flow.manager.server;

public class FARValidatorException extends RuntimeException {
  public FARValidatorException(final String reason) {
    super(reason);
  }
}
