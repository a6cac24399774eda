package com.meltalia.api.flow.flowlet;

import com.meltalia.api.data.BatchCollector;

/**
 * Collects the tuples and operations a flowlet emits during one call.
 */
public interface OutputCollector extends BatchCollector {
  /**
   * Emits a tuple on the default output stream.
   */
  public void add(Tuple tuple);

  /**
   * Emits a tuple on the named output stream.
   */
  public void add(String stream, Tuple tuple);
}
