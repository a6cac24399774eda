package com.meltalia.common.service;

/**
 * Something that can be aborted on an unrecoverable error.
 */
public interface Abortable {
  /**
   * Called with the reason and the error behind it.
   */
  void abort(String why, Throwable e);

  boolean isAborted();
}
