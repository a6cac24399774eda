// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * How queue entries are spread over the consumers of a group.
 */
public interface QueuePartitioner {
  /** RANDOM: any consumer of the group may claim any entry. */
  enum PartitionerType { RANDOM }
}
