// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * Result of a dequeue: the claimed entry, or empty when there was none.
 */
public class DequeueResult {
  private final QueueEntryPointer entryPointer;
  private final byte[] value;

  /** Pass a null pointer for an empty result. */
  public DequeueResult(QueueEntryPointer entryPointer, byte[] value) {
    this.entryPointer = entryPointer;
    this.value = value;
  }

  public boolean isEmpty() {
    return entryPointer == null;
  }

  public byte[] getValue() {
    return value;
  }

  public QueueEntryPointer getEntryPointer() {
    return entryPointer;
  }

  @Override
  public String toString() {
    return isEmpty() ? "EMPTY" : "SUCCESS(" + entryPointer + ")";
  }
}
