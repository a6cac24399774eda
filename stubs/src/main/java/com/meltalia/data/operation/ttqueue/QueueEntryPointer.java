// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

import java.util.Arrays;

/**
 * Points to one entry of a queue.
 */
public class QueueEntryPointer {
  private final byte[] queueName;
  private final long entryId;
  private final long shardId;

  public QueueEntryPointer(byte[] queueName, long entryId, long shardId) {
    this.queueName = queueName;
    this.entryId = entryId;
    this.shardId = shardId;
  }

  public long getEntryId() {
    return entryId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof QueueEntryPointer)) {
      return false;
    }
    QueueEntryPointer other = (QueueEntryPointer) o;
    return entryId == other.entryId && shardId == other.shardId
      && Arrays.equals(queueName, other.queueName);
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(queueName) + (int) (entryId ^ (entryId >>> 32));
  }

  @Override
  public String toString() {
    return new String(queueName) + "#" + entryId;
  }
}
