// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * Consumer-side queue configuration.
 */
public class QueueConfig {
  private final QueuePartitioner.PartitionerType partitionerType;
  private final boolean singleEntry;

  /**
   * @param singleEntry true if a consumer gets the same entry again until it acks it.
   */
  public QueueConfig(QueuePartitioner.PartitionerType partitionerType, boolean singleEntry) {
    this.partitionerType = partitionerType;
    this.singleEntry = singleEntry;
  }

  public boolean isSingleEntry() {
    return singleEntry;
  }

  @Override
  public String toString() {
    return "QueueConfig(" + partitionerType + ", singleEntry=" + singleEntry + ")";
  }
}
