// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * Points to one entry of a queue.
 */
public class QueueEntryPointer {
  private final byte[] queueName;
  private final long entryId;

  /** The in-memory fabric keeps each queue in one shard, so the shard is not used. */
  public QueueEntryPointer(byte[] queueName, long entryId, long shardId) {
    this.queueName = queueName;
    this.entryId = entryId;
  }

  public long getEntryId() {
    return entryId;
  }

  @Override
  public String toString() {
    return new String(queueName) + "#" + entryId;
  }
}
