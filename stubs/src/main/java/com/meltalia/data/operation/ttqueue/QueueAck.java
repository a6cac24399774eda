// Stand-in for the data-fabric server's queue (TTQueue) operations; executed by the in-memory OperationExecutor.
package com.meltalia.data.operation.ttqueue;

import com.meltalia.api.data.WriteOperation;

/**
 * Acknowledges an entry the consumer claimed, so its group never delivers it again.
 */
public class QueueAck implements WriteOperation {
  private final long id = QueueEnqueue.IDS.incrementAndGet();
  private final byte[] queueName;
  private final QueueEntryPointer entryPointer;
  private final QueueConsumer consumer;

  public QueueAck(byte[] queueName, QueueEntryPointer entryPointer, QueueConsumer consumer) {
    this.queueName = queueName;
    this.entryPointer = entryPointer;
    this.consumer = consumer;
  }

  public byte[] getQueueName() {
    return queueName;
  }

  public QueueEntryPointer getEntryPointer() {
    return entryPointer;
  }

  public QueueConsumer getConsumer() {
    return consumer;
  }

  @Override
  public long getId() {
    return id;
  }
}
