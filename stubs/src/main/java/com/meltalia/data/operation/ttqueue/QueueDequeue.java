// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

/**
 * Claims the next entry of a queue for a consumer.
 */
public class QueueDequeue {
  private final byte[] queueName;
  private final QueueConsumer consumer;
  private final QueueConfig config;

  public QueueDequeue(byte[] queueName, QueueConsumer consumer, QueueConfig config) {
    this.queueName = queueName;
    this.consumer = consumer;
    this.config = config;
  }

  public byte[] getQueueName() {
    return queueName;
  }

  public QueueConsumer getConsumer() {
    return consumer;
  }

  public QueueConfig getConfig() {
    return config;
  }
}
