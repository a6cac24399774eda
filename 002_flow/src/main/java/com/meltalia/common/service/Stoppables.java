package com.meltalia.common.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers for {@link Stoppable}.
 */
public final class Stoppables {
  private static final Logger LOG = LoggerFactory.getLogger(Stoppables.class);

  /**
   * Stops the stoppable if there is one, logging instead of throwing any failure.
   */
  public static void stopQuietly(Stoppable stoppable, String why) {
    if(stoppable == null) {
      return;
    }
    // Catches Throwable, errors included, so a failing stop never escapes; only the message is
    // logged, not the stack trace.
    try {
      stoppable.stop(why);
    } catch (Throwable e) {
      LOG.warn("Failed to stop {}. Reason : {}", stoppable, e.getMessage());
    }
  }
}
