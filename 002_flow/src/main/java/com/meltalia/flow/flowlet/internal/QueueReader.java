/*
 * Reads one dequeue result for a flowlet. The selector picks an input stream, and the execution
 * context maps that stream's name to a queue URI. A dequeue operation built from that URI, the
 * context's consumer and the queue config is then run on the executor. configure must be called
 * before get, because get reads everything except the executor from the stored context.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.selector.InputStreamSelector;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class <code>QueueReader</code> dequeues the queue and returns the
 * resulting dequeue result.
 */
public final class QueueReader implements StreamReader<DequeueResult> {
  private static final Logger Log = LoggerFactory.getLogger(QueueReader.class);

  private final OperationExecutor executor;
  /**
   * Null until configure is called.
   */
  private FlowletExecutionContext cxt;

  @Inject
  public QueueReader(OperationExecutor executor) {
    Preconditions.checkNotNull(executor);
    this.executor = executor;
  }

  @Override
  public void configure(FlowletExecutionContext cxt) {
    Preconditions.checkNotNull(cxt);
    this.cxt = cxt;
  }

  /**
   * Returns the result of tuple dequeue.
   *
   * @return The dequeue result paired with the descriptor of the selected input stream.
   */
  @Override
  public ImmutablePair<DequeueResult, TupleInputStreamDescriptor> get(InputStreamSelector selector)
    throws OperationException {
    Preconditions.checkNotNull(selector);
    TupleInputStreamDescriptor descriptor = selector.getNext();
    // The context is expected to map each stream name the selector can return to a URI.
    URI uri = cxt.getInputStreamURIs().get(descriptor.getName());
    Log.trace("QueueReader reading from queue {}, flowlet '{}' Queue config '{}'",
              uri, cxt.getFlowletId(), cxt.getQueueConfig());

    // The queue is named by the bytes of the URI's ASCII form.
    QueueDequeue dequeue = new QueueDequeue(uri.toASCIIString().getBytes(),
                                             cxt.getQueueConsumer(),
                                             cxt.getQueueConfig());
    // Runs under the default operation context, not a per-flowlet one.
    DequeueResult result = executor.execute(OperationContext.DEFAULT,
                                            dequeue);

    Log.trace("Flowlet '{}' selecting input stream '{}' tuples, uri '{}', result '{}'",
              cxt.getFlowletId(), descriptor.getName(), uri.toASCIIString(), result.toString());
    // Counts one for each non-empty dequeue; for example, stream "in" raises "in.stream.in" by 1.
    // Empty results are still returned but are not counted.
    if(!result.isEmpty()) {
      cxt.getMetrics().counter(
        descriptor.getName() + ".stream.in", 1L);
    }
    return new ImmutablePair<DequeueResult, TupleInputStreamDescriptor>(
      result, descriptor);
  }
}
