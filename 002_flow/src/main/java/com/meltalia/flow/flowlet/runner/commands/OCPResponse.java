/*
 * Immutable result message carrying a tuple, its context, a success flag and a text message, all
 * fixed at construction.
 */
package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.TupleInternal;

public class OCPResponse {
  private final TupleInternal tuple;
  private final TupleContext context;
  private final boolean status;
  private final String message;

  public OCPResponse(TupleInternal tuple, TupleContext context, boolean status, String message) {
    this.tuple = tuple;
    this.context = context;
    this.status = status;
    this.message = message;
  }

  public TupleInternal getTuple() {
    return tuple;
  }

  public TupleContext getContext() {
    return context;
  }

  /**
   * Returns the status flag given to the constructor; the message string is not derived from it.
   */
  public boolean isSucessfull() {
    return this.status;
  }

  public String getMessage() {
    return message;
  }
}
