package com.meltalia.flow.flowlet.runner.commands;

import akka.actor.ActorRef;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.TupleInternal;

/**
 * This class instance is send to Flowlet so that Ack can be sent to the Stream. Ack is send
 * in the context of {@see TupleContext}.
 */
public class TupleAckRequest {
  /**
   * Acknowledge succesful processing of the tuple
   */
  public static final int SUCCESS = 1;

  /**
   * Acknowledge failuring in processing of the tuple
   */
  public static final int FAILURE = 2;

  private final ActorRef ref;
  private final TupleInternal tuple;
  /**
   * Stored as given; values other than SUCCESS or FAILURE are not rejected here.
   */
  private final int ackStatus;
  private final TupleContext context;

  /**
   * The argument order (status, tuple, context, actor) differs from the field assignment order;
   * keep call sites in this order.
   */
  public TupleAckRequest(final int ackStatus,
                         final TupleInternal tuple,
                         final TupleContext context,
                         final ActorRef ref) {
    this.tuple = tuple;
    this.ref = ref;
    this.context = context;
    this.ackStatus = ackStatus;
  }

  public TupleContext getTupleContext() {
    return this.context;
  }

  public ActorRef getActor() {
    return ref;
  }

  public TupleInternal getTuple() {
    return tuple;
  }

  public int getAckStatus() {
    return ackStatus;
  }
}
