package com.meltalia.api.common;

/**
 * Logger for user code of a tag and dispatcher; no caller logs through it yet, so it keeps neither.
 */
public class CLogger {
  private CLogger() {
  }

  /**
   * Every call returns a new instance; tag and dispatcher may be null because neither is kept.
   */
  public static CLogger getLogger(LogTag tag, LogDispatcher dispatcher) {
    return new CLogger();
  }
}
