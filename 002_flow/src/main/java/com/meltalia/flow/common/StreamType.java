package com.meltalia.flow.common;

/**
 * StreamType denotes whether a stream is IN or OUT.
 */
public enum StreamType {
  /**
   * The order of constants matters for ordinal() and any ordering.
   */
  IN, // Incoming stream
  OUT // Outgoing stream
}
