// Stand-in for the data-fabric server's clear operation; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation;

/**
 * Clears the data fabric.
 */
public class ClearFabric {
  /** What to clear: ALL is every table, queue and stream. */
  public enum ToClear { ALL }

  /** Only ALL exists, so the executor clears everything. */
  public ClearFabric(ToClear toClear) {
  }
}
