// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * Producer of queue entries. The in-memory fabric keeps no queue metrics, so the metrics group is
 * not used.
 */
public class QueueProducer {
  public QueueProducer(String metricsGroup) {
  }
}
