package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.UntypedActor;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.Field;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueAck;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.TupleSerializer;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.OCPRequest;
import com.meltalia.flow.flowlet.runner.commands.OCPResponse;
import com.meltalia.flow.flowlet.runner.commands.TupleAckRequest;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OutputCollectorProcessor does the following:
 * <p>
 *   <p>- Converts a tuple into bytes and does a enqueue + ack operation.</p>
 * <p>
 *   <p>- Works towards achieving the atomicity of read-process-write.</p>
 * </p>
 */
final class OutputCollectorProcessor extends UntypedActor {
  /**
   * Logger
   */
  private static final Logger Log =
    LoggerFactory.getLogger(OutputCollectorProcessor.class);

  /**
   * Tuple serializer map.
   */
  private final Map<String, TupleSerializer> serializers = Maps.newHashMap();
  /**
   * Flowlet execution context.
   */
  private final FlowletExecutionContext cxt;

  /**
   * Handle to the executor.
   */
  private final OperationExecutor executor;

  /**
   * Instance of streams configuration accessor.
   */
  private final StreamsConfigurationAccessor streams;

  /**
   * Register schema when Akka actor is started.
   */
  public void preStart() {
    // Runs when the actor starts, before any message, so the serializers exist before the first
    // OCPRequest; its false result is ignored.
    registerSchema();
  }

  /**
   * Construct Flowlet OutputCollector.
   *
   * @param cxt Flowlet execution context
   * @param streams accessor for the configured streams.
   */
  public OutputCollectorProcessor(FlowletExecutionContext cxt,
                                  StreamsConfigurationAccessor streams) {
    this.cxt = cxt;
    this.streams = streams;
    this.executor = cxt.getOperationExecutor();
  }

  /**
   * When message is received based on type of message take appropriate action.
   *
   * @param message to be inspected and acted upon.
   */
  @Override
  public final void onReceive(final Object message) {
    if (message instanceof OCPRequest) {
      OCPRequest request = (OCPRequest) message;
      // In async mode the reply goes to the actor named in the request, since the driver sent with
      // tell and there is no waiting sender.
      if(cxt.isAsync()) {
        request.getActor().tell(process(request));
      } else {
        getSender().tell(process(request));
      }
    } else if (message instanceof TupleAckRequest) {
      TupleAckRequest request = (TupleAckRequest) message;
      // Acking decrements the in-flight count even when the ack fails and is only logged.
      ackTuple(request);
      if(cxt.isAsync()) {
        request.getActor().tell(true);
      } else {
        getSender().tell(true);
      }
    }
  }

  /**
   * Acks the tuple of the request on its input queue.
   *
   * @param request holding the tuple to ack.
   */
  private void ackTuple(TupleAckRequest request) {
    URI tupleUri = cxt.getInputStreamURIs().get(
      request.getTupleContext().getTupleInputStreamDescriptor().getName());
    // The queue name is the ASCII form of the input stream URI, the same form used when enqueuing
    // in process().
    QueueAck ack = new QueueAck(tupleUri.toASCIIString().getBytes(),
                                request.getTuple().getPointer(),
                                cxt.getQueueConsumer());
    try {
      executor.execute(OperationContext.DEFAULT, ack);
    } catch (OperationException e) {
      Log.warn("Ack for flowlet '{}' failed: {}", cxt.getFlowletId(),
               e.getStatusMessage());
    }
    cxt.decrementInFlightRequests();
  }

  /**
   * Defines a comparator to order fields.
   */
  private final Ordering<Field> fieldComparator = new Ordering<Field> () {
    @Override
    public int compare(Field f1, Field f2) {
      return f1.getName().compareTo(f2.getName());
    }
  };

  /**
   * Registers type for serializer.
   *
   * @return true if successful, false otherwise.
   */
  private boolean registerSchema() {
    String name = cxt.getFlowletId();
    Log.trace("Registering types with serializer in OCP for flowlet '{}'.", name);
    for (String stream : cxt.getOutputStreamURIs().keySet()) {
      TupleOutputStreamDescriptor descriptor;
      // The stream name "out" maps to the default output stream, mirroring how the driver treats
      // "in".
      if ("out".equals(stream)) {
        descriptor = streams.getDefaultOutputStream();
      } else {
        descriptor = streams.getOutputStreams().get(stream);
      }
      if (descriptor != null) {
        // Sorted registration by field name must mirror the driver's deserializer for the same
        // stream.
        TupleSerializer serializer = new TupleSerializer(false);
        List<Field> fields = fieldComparator.immutableSortedCopy(descriptor.getSchema().getFields());
        for (Field field : fields) {
          Log.trace("Flowlet '{}', stream '{}', field '{}', class '{}' registered",
            new Object[]{name, stream, field.getName(), field.getType().getSimpleName()});
          serializer.register(field.getType());
        }
        Log.trace("Adding serializer for stream '{}' in flowlet '{}'.", stream, cxt.getFlowletId());
        serializers.put(stream, serializer);
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * Processes outputs and tracks metrics and which stream the output goes through.
   *
   * @param request to be processed.
   * @return response telling whether the batch succeeded, with a status message.
   */
  private OCPResponse process(final OCPRequest request) {
    // With nothing to write and no input tuple to ack, no batch is run and the in-flight count is
    // left unchanged.
    if(request.getOutputCollector().getOperations().isEmpty()
         // assumes SINK won't produce any output, we just sink it to the end maw.
         && request.getOutputCollector().getTuples().isEmpty()
         && !request.hasInputTuple()) {
      return new OCPResponse(request.getTuple(),
                             request.getTupleContext(), true, "EMPTY");
    }
    // Generate a batch of operations.
    List<WriteOperation> operations =
      new ArrayList<WriteOperation>(request.getOutputCollector().getOperations());

    // metrics
    cxt.getMetrics().meter(OutputCollectorProcessor.class,
                           "dataops", operations.size());
    cxt.getMetrics().counter("emitted",
                             request.getOutputCollector().getTuples().size());

    // Serialize the tuples in the output collector and add them to the
    // operations for transaction.
    for (ImmutablePair<Tuple, TupleOutputStreamDescriptor> tuple :
      request.getOutputCollector().getTuples()){
      if(tuple == null) {
        Log.trace("OCP received an empty tuple.");
        continue;
      }
      cxt.getMetrics().counter(String.format("%s.stream.out",
                                             tuple.getSecond().getName()), 1);
      // Resolve the output stream.
      String stream = tuple.getSecond().getName();
      URI uri = cxt.getOutputStreamURIs().get(stream);
      TupleSerializer serializer = serializers.get(stream);
      // A missing serializer fails the whole request before anything is executed, including the
      // input ack.
      if(serializer == null) {
        Log.error("Something serious happened here for stream '{}', flowlet '{}'",
          stream, cxt.getFlowletId());
        return new OCPResponse(request.getTuple(), request.getTupleContext(),
                                   false, "Something serious happened here");
      }
      byte[] data = serializer.serialize(tuple.getFirst());
      // If the tuple could not be serialized.
      if (data == null) {
        Log.warn("Failed to serialized tuple from stream '{}' flowlet '{}'.", stream, cxt.getFlowletId());
        // An unserializable tuple is dropped on its own, with its data operations; the rest of the
        // batch, including the ack, still runs.
        continue;
      }
      // A tuple's own data operations join the same batch as its enqueue, so they commit or fail
      // together.
      operations.addAll(tuple.getFirst().getOperations());
      operations.add(
        new QueueEnqueue(cxt.getQueueProducer(),
                         uri.toASCIIString().getBytes(), data));
    }

    // Putting the ack in the same batch as the writes means the input entry is consumed only if
    // all outputs succeed.
    if(request.hasInputTuple()) {
      // Use the input stream descriptor name and get uri from flowletexecution
      // context.
      URI tupleUri = cxt.getInputStreamURIs().get(
        request.getTupleContext().getTupleInputStreamDescriptor().getName());
      // Add the queue ack operation.
      operations.add(new QueueAck(tupleUri.toASCIIString().getBytes(),
                                  request.getTuple().getPointer(),
                                  cxt.getQueueConsumer()));
    }

    // Execute the batch of operations to be executed.
    try {
      // On failure nothing is decremented, so the request stays counted as in flight.
      executor.execute(OperationContext.DEFAULT, operations);
    } catch (OperationException e) {
      Log.warn("Batch of operations for flowlet '{}' failed: {}", cxt.getFlowletId(), e.getStatusMessage());
      return new OCPResponse(request.getTuple(), request.getTupleContext(), false, e.getStatusMessage());
    }
    cxt.decrementInFlightRequests();
    return new OCPResponse(request.getTuple(), request.getTupleContext(), true, "OK");
  }
}
