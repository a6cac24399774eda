/*
 * Immutable message carrying an output collector and an actor reference, optionally with a tuple
 * and its context. The constructor used fixes whether a tuple is present, and hasInputTuple
 * reports that choice.
 */
package com.meltalia.flow.flowlet.runner.commands;

import akka.actor.ActorRef;

import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.OutputCollectorAccessor;
import com.meltalia.flow.flowlet.internal.TupleInternal;

public class OCPRequest {
  private final TupleInternal tuple;
  private final TupleContext context;
  private final OutputCollectorAccessor collector;
  private final ActorRef ref;
  private final boolean hasTuple;

  /**
   * Collector-only form: tuple and context stay null, so getTuple and getTupleContext return null
   * for requests built here.
   */
  public OCPRequest(final OutputCollectorAccessor collector, ActorRef ref) {
    this.tuple = null;
    this.context = null;
    this.collector = collector;
    this.ref = ref;
    this.hasTuple = false;
  }

  /**
   * Sets hasTuple to true without checking that tuple is non-null, so the flag records which
   * constructor ran, not the tuple's value.
   */
  public OCPRequest(final TupleInternal tuple, final TupleContext context,
                    final OutputCollectorAccessor collector, ActorRef ref) {
    this.tuple = tuple;
    this.context = context;
    this.collector = collector;
    this.ref = ref;
    this.hasTuple = true;
  }

  public TupleInternal getTuple() {
    return this.tuple;
  }

  public TupleContext getTupleContext() {
    return this.context;
  }

  public OutputCollectorAccessor getOutputCollector() {
    return this.collector;
  }

  public ActorRef getActor() {
    return this.ref;
  }

  public boolean hasInputTuple() {
    return hasTuple;
  }

}
