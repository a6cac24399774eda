/*
 * Checked exception thrown by serializers and deserializers; it carries a message, a cause, or
 * both.
 */
package com.meltalia.flow.definition.impl;

public final class SerdeException extends Exception {
  private static final long serialVersionUID = 1L;

  public SerdeException(String msg) {
    super(msg);
  }

  public SerdeException(String msg, Throwable t) {
    super(msg, t);
  }

  public SerdeException(Throwable t) {
    super(t);
  }

}
