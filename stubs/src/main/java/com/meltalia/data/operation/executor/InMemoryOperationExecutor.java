// Stand-in for the data-fabric server: an in-memory OperationExecutor holding key/value rows and
// queues (TTQueue model) for every process that shares it.
package com.meltalia.data.operation.executor;

import com.meltalia.api.data.Delete;
import com.meltalia.api.data.Increment;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.Write;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.data.operation.ClearFabric;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.data.operation.ttqueue.QueueAck;
import com.meltalia.data.operation.ttqueue.QueueConsumer;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.data.operation.ttqueue.QueueEntryPointer;
import com.meltalia.data.util.TupleMetaDataAnnotator;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;

/**
 * Executes operations on in-memory data under one lock. The operation context does not partition
 * the data. Each consumer group of a queue sees every entry from the start of the queue; an entry
 * is claimed by one consumer of the group at a time until that consumer acks it.
 */
public class InMemoryOperationExecutor implements OperationExecutor {
  /** Column of Write(key, value), ReadKey and Increment. */
  private static final byte[] DEFAULT_COLUMN = Bytes.toBytes("c");

  private final Map<byte[], NavigableMap<byte[], byte[]>> rows =
    new TreeMap<byte[], NavigableMap<byte[], byte[]>>(Bytes.BYTES_COMPARATOR);

  private final Map<byte[], Queue> queues = new TreeMap<byte[], Queue>(Bytes.BYTES_COMPARATOR);

  /** Entry i (from 1) is entries.get(i - 1). */
  private static final class Queue {
    final List<byte[]> entries = new ArrayList<byte[]>();
    final Map<Long, Group> groups = new HashMap<Long, Group>();
  }

  private static final class Group {
    /** Lowest entry not known to be acked. */
    long first = 1;
    /** Entry id to the instance that claimed it. */
    final Map<Long, Integer> claims = new TreeMap<Long, Integer>();
    final Set<Long> acked = new HashSet<Long>();
  }

  @Override
  public synchronized void execute(OperationContext context, List<WriteOperation> operations)
    throws OperationException {
    Deque<Runnable> undo = new ArrayDeque<Runnable>();
    Map<Long, Long> results = new HashMap<Long, Long>();
    try {
      for (WriteOperation operation : operations) {
        apply(operation, undo, results);
      }
    } catch (OperationException | RuntimeException e) {
      while (!undo.isEmpty()) {
        undo.pop().run();
      }
      throw e;
    }
  }

  @Override
  public void execute(OperationContext context, QueueEnqueue enqueue) throws OperationException {
    execute(context, Collections.<WriteOperation>singletonList(enqueue));
  }

  @Override
  public void execute(OperationContext context, QueueAck ack) throws OperationException {
    execute(context, Collections.<WriteOperation>singletonList(ack));
  }

  @Override
  public synchronized DequeueResult execute(OperationContext context, QueueDequeue dequeue) {
    Queue queue = queues.get(dequeue.getQueueName());
    if (queue == null) {
      return new DequeueResult(null, null);
    }
    QueueConsumer consumer = dequeue.getConsumer();
    Group group = group(queue, consumer.getGroupId());
    while (group.acked.remove(group.first)) {
      group.first++;
    }
    long entry = -1;
    if (dequeue.getConfig().isSingleEntry()) {
      for (Map.Entry<Long, Integer> claim : group.claims.entrySet()) {
        if (claim.getValue() == consumer.getInstanceId()) {
          entry = claim.getKey();
          break;
        }
      }
    }
    for (long id = group.first; entry < 0 && id <= queue.entries.size(); id++) {
      if (!group.acked.contains(id) && !group.claims.containsKey(id)) {
        group.claims.put(id, consumer.getInstanceId());
        entry = id;
      }
    }
    if (entry < 0) {
      return new DequeueResult(null, null);
    }
    return new DequeueResult(new QueueEntryPointer(dequeue.getQueueName(), entry, 1),
                             queue.entries.get((int) entry - 1));
  }

  @Override
  public synchronized OperationResult<byte[]> execute(OperationContext context, ReadKey read) {
    NavigableMap<byte[], byte[]> row = rows.get(read.getKey());
    return new OperationResult<byte[]>(row == null ? null : row.get(DEFAULT_COLUMN));
  }

  @Override
  public synchronized OperationResult<Map<byte[], byte[]>> execute(OperationContext context,
                                                                   Read read) {
    NavigableMap<byte[], byte[]> row = rows.get(read.getKey());
    byte[] value = row == null ? null : row.get(read.getColumn());
    if (value == null) {
      return new OperationResult<Map<byte[], byte[]>>(null);
    }
    Map<byte[], byte[]> columns = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
    columns.put(read.getColumn(), value);
    return new OperationResult<Map<byte[], byte[]>>(columns);
  }

  @Override
  public synchronized void execute(OperationContext context, ClearFabric clear) {
    rows.clear();
    queues.clear();
  }

  private void apply(WriteOperation operation, Deque<Runnable> undo, Map<Long, Long> results)
    throws OperationException {
    if (operation instanceof Write) {
      Write write = (Write) operation;
      byte[] column = write.getColumn() == null ? DEFAULT_COLUMN : write.getColumn();
      row(write.getKey(), undo).put(column, write.getValue());
    } else if (operation instanceof Delete) {
      row(((Delete) operation).getKey(), undo);
      rows.remove(((Delete) operation).getKey());
    } else if (operation instanceof Increment) {
      Increment increment = (Increment) operation;
      NavigableMap<byte[], byte[]> row = row(increment.getRow(), undo);
      byte[] old = row.get(DEFAULT_COLUMN);
      if (old != null && old.length != Bytes.SIZEOF_LONG) {
        throw new OperationException("Increment of a value that is not a long, row '"
                                       + Bytes.toStringBinary(increment.getRow()) + "'.");
      }
      long value = (old == null ? 0L : Bytes.toLong(old)) + increment.getAmount();
      row.put(DEFAULT_COLUMN, Bytes.toBytes(value));
      results.put(increment.getId(), value);
    } else if (operation instanceof QueueEnqueue) {
      QueueEnqueue enqueue = (QueueEnqueue) operation;
      Queue queue = queues.get(enqueue.getQueueName());
      if (queue == null) {
        final byte[] name = enqueue.getQueueName();
        queue = new Queue();
        queues.put(name, queue);
        undo.push(new Runnable() {
          public void run() { queues.remove(name); }
        });
      }
      final List<byte[]> entries = queue.entries;
      entries.add(withResults(enqueue.getData(), results));
      undo.push(new Runnable() {
        public void run() { entries.remove(entries.size() - 1); }
      });
    } else if (operation instanceof QueueAck) {
      QueueAck ack = (QueueAck) operation;
      Queue queue = queues.get(ack.getQueueName());
      final Integer instance = ack.getConsumer().getInstanceId();
      final long entry = ack.getEntryPointer().getEntryId();
      final Group group = queue == null ? null : group(queue, ack.getConsumer().getGroupId());
      if (group == null || !instance.equals(group.claims.get(entry))) {
        throw new OperationException("Illegal ack of entry " + ack.getEntryPointer()
                                       + ": not claimed by consumer " + instance + ".");
      }
      group.claims.remove(entry);
      group.acked.add(entry);
      undo.push(new Runnable() {
        public void run() {
          group.acked.remove(entry);
          group.claims.put(entry, instance);
        }
      });
    } else {
      throw new OperationException("Unknown operation " + operation.getClass().getName() + ".");
    }
  }

  /**
   * Returns the row of a key, creating it if absent, after saving its state for the undo.
   */
  private NavigableMap<byte[], byte[]> row(final byte[] key, Deque<Runnable> undo) {
    NavigableMap<byte[], byte[]> row = rows.get(key);
    final NavigableMap<byte[], byte[]> saved =
      row == null ? null : new TreeMap<byte[], byte[]>(row);
    undo.push(new Runnable() {
      public void run() {
        if (saved == null) {
          rows.remove(key);
        } else {
          rows.put(key, saved);
        }
      }
    });
    if (row == null) {
      row = new TreeMap<byte[], byte[]>(Bytes.BYTES_COMPARATOR);
      rows.put(key, row);
    }
    return row;
  }

  private static Group group(Queue queue, long groupId) {
    Group group = queue.groups.get(groupId);
    if (group == null) {
      group = new Group();
      queue.groups.put(groupId, group);
    }
    return group;
  }

  /**
   * A tuple payload names the operations its fields hold; fields whose operation ran in this batch
   * get the operation's result.
   */
  private static byte[] withResults(byte[] data, Map<Long, Long> results) {
    if (results.isEmpty()) {
      return data;
    }
    try {
      TupleMetaDataAnnotator.EnqueuePayload payload = TupleMetaDataAnnotator.EnqueuePayload.read(data);
      Map<String, Long> values = payload.getOperationIds();
      for (Map.Entry<String, Long> value : values.entrySet()) {
        Long result = results.get(value.getValue());
        if (result != null) {
          value.setValue(result);
        }
      }
      return TupleMetaDataAnnotator.DequeuePayload.write(values, payload.getSerializedTuple());
    } catch (IOException e) {
      return data;
    }
  }
}
