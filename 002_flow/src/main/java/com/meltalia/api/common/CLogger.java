package com.meltalia.api.common;

/**
 * Logger for user code; tags its lines and hands them to a dispatcher.
 */
public class CLogger {
  private final LogTag tag;
  private final LogDispatcher dispatcher;

  private CLogger(LogTag tag, LogDispatcher dispatcher) {
    this.tag = tag;
    this.dispatcher = dispatcher;
  }

  public static CLogger getLogger(LogTag tag, LogDispatcher dispatcher) {
    return new CLogger(tag, dispatcher);
  }
}
