// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * One consumer instance of a consumer group. Every group sees every entry of a queue.
 */
public class QueueConsumer {
  private final int instanceId;
  private final long groupId;
  private final int groupSize;

  public QueueConsumer(int instanceId, long groupId, int groupSize) {
    this.instanceId = instanceId;
    this.groupId = groupId;
    this.groupSize = groupSize;
  }

  /** The in-memory fabric keeps no queue metrics, so the metrics group is not used. */
  public QueueConsumer(int instanceId, long groupId, int groupSize, String metricsGroup) {
    this(instanceId, groupId, groupSize);
  }

  public int getInstanceId() {
    return instanceId;
  }

  public long getGroupId() {
    return groupId;
  }

  public int getGroupSize() {
    return groupSize;
  }
}
