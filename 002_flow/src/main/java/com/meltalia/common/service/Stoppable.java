package com.meltalia.common.service;

/**
 * Something that can be stopped.
 */
public interface Stoppable {
  /**
   * why is the reason for stopping, supplied by the caller.
   */
  void stop(String why);

  boolean isStopped();
}
