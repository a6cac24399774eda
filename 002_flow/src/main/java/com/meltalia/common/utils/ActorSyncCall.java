package com.meltalia.common.utils;

import akka.actor.ActorRef;
import akka.pattern.Patterns;
import akka.util.Timeout;
import scala.concurrent.Await;
import scala.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a request to an actor and waits for its answer.
 *
 * @param <T> type of the answer.
 */
public class ActorSyncCall<T> {
  private static final Logger Log = LoggerFactory.getLogger(ActorSyncCall.class);
  private final ActorRef actor;

  public ActorSyncCall(ActorRef actor) {
    this.actor = actor;
  }

  /**
   * @return the answer, or null if none came within the timeout or the call failed.
   */
  @SuppressWarnings("unchecked")
  public T get(Object request, Timeout timeout) {
    try {
      Future<Object> future = Patterns.ask(actor, request, timeout);
      // Waits as long as the ask timeout, so a missing answer surfaces here as a caught timeout.
      // The cast is unchecked, so an answer of the wrong type fails only where the caller uses it.
      return (T) Await.result(future, timeout.duration());
    } catch (Exception e) {
      Log.warn("No answer from actor {} to {}. Reason : {}", new Object[] {actor, request, e.getMessage()});
      return null;
    }
  }
}
