// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

import com.meltalia.api.data.WriteOperation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Appends an entry to a queue.
 */
public class QueueEnqueue implements WriteOperation {
  /** Source of the ids of the queue operations. */
  static final AtomicLong IDS = new AtomicLong();

  private final long id = IDS.incrementAndGet();
  private final byte[] queueName;
  private final byte[] data;

  public QueueEnqueue(byte[] queueName, byte[] data) {
    this.queueName = queueName;
    this.data = data;
  }

  /** The in-memory fabric keeps no producer state, so the producer is not used. */
  public QueueEnqueue(QueueProducer producer, byte[] queueName, byte[] data) {
    this(queueName, data);
  }

  public byte[] getQueueName() {
    return queueName;
  }

  public byte[] getData() {
    return data;
  }

  @Override
  public long getId() {
    return id;
  }
}
