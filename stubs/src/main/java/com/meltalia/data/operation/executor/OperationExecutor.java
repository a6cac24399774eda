// Stand-in for the data-fabric server's operation executor interface; the in-memory
// implementation is InMemoryOperationExecutor.
package com.meltalia.data.operation.executor;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.data.operation.ClearFabric;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.data.operation.ttqueue.QueueAck;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;

import java.util.List;
import java.util.Map;

/**
 * Executes data operations. Data is not partitioned by the operation context.
 */
public interface OperationExecutor {
  /** Applies all operations or, if one fails, none. */
  void execute(OperationContext context, List<WriteOperation> operations) throws OperationException;

  void execute(OperationContext context, QueueEnqueue enqueue) throws OperationException;

  void execute(OperationContext context, QueueAck ack) throws OperationException;

  DequeueResult execute(OperationContext context, QueueDequeue dequeue) throws OperationException;

  OperationResult<byte[]> execute(OperationContext context, ReadKey read) throws OperationException;

  OperationResult<Map<byte[], byte[]>> execute(OperationContext context, Read read)
    throws OperationException;

  void execute(OperationContext context, ClearFabric clear) throws OperationException;
}
