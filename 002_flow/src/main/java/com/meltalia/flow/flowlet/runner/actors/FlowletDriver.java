package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;
import scala.concurrent.duration.Duration;
import akka.util.Timeout;

import com.meltalia.api.data.OperationException;
import com.meltalia.api.flow.flowlet.Field;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.common.service.Abortable;
import com.meltalia.common.service.Stoppable;
import com.meltalia.common.utils.ActorSyncCall;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.flow.flowlet.internal.QueueReader;
import com.meltalia.flow.flowlet.internal.StreamReader;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.TupleContextImpl;
import com.meltalia.flow.flowlet.internal.TupleInternal;
import com.meltalia.flow.flowlet.internal.TupleInternalImpl;
import com.meltalia.flow.flowlet.internal.TupleSerializer;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.ConfigureRequest;
import com.meltalia.flow.flowlet.runner.commands.DestroyRequest;
import com.meltalia.flow.flowlet.runner.commands.InitializeRequest;
import com.meltalia.flow.flowlet.runner.commands.TupleGenerateRequest;
import com.meltalia.flow.flowlet.runner.commands.TupleProcessRequest;
import com.meltalia.flow.flowlet.runner.selector.InputStreamSelector;
import com.meltalia.flow.flowlet.runner.selector.RoundRobinStreamSelector;
import com.google.common.collect.Ordering;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow driver. Drives a flowlet by dequeuing from input stream endpoints.
 */
public final class FlowletDriver implements Runnable, Stoppable, Abortable {
  /**
   * Logger handle.
   */
  private static final Logger Log =
    LoggerFactory.getLogger(FlowletDriver.class);

  /**
   * Handle to flowlet execution context.
   */
  private final FlowletExecutionContext cxt;

  /**
   * Handle to reference of <code>FlowletActor</code>.
   */
  private final ActorRef flRef;

  /**
   * Handle to the stream reader.
   */
  private final StreamReader reader;

  /**
   * Reference to current configuration.
   */
  private StreamsConfigurationAccessor streams;

  /**
   * Indicates if this driver has been stopped.
   */
  private volatile boolean stopped = false;

  /**
   * Indicates if <code>FlowletDriver</code> got aborted.
   */
  private volatile boolean aborted = false;

  /**
   * Indicates if <code>FlowletDriver</code> has been paused.
   */
  private volatile boolean pause = false;

  /**
   * Min backoff interval.
   */
  private static int BACKOFF_MIN = 1;

  /**
   * Max backoff interval.
   */
  private static int BACKOFF_MAX = 2000;

  /**
   * Exponential interval for backoff.
   */
  private static int BACKOFF_EXP = 2;

  /**
   * Lock object needed for synchronization.
   */
  private Object pauseLock = new Object();

  /**
   * Thread Local map of serializers.
   */
  private static final ThreadLocal<Map<String,TupleSerializer>> serializers =
    new ThreadLocal<Map<String, TupleSerializer>>() {
      // Each thread that calls get() gets its own map, so serializers registered by the driver
      // thread are only visible to that same thread.
      @Override
      protected Map<String, TupleSerializer> initialValue() {
        return new HashMap<String, TupleSerializer>();
      }
    };

  /**
   * Building the driver configures the queue reader from the context and counts one more instance
   * in the metrics.
   */
  public FlowletDriver(FlowletExecutionContext cxt,  ActorRef flRef,
                       StreamsConfigurationAccessor streams) {
    this.cxt = cxt;
    this.flRef = flRef;
    this.streams = streams;
    this.reader = new QueueReader(cxt.getOperationExecutor());
    reader.configure(cxt);
    cxt.getMetrics().counter("instance", 1);
  }

  /**
   * Aborts the flowlet execution.
   *
   * @param reason Reason why the abort has been called.
   * @param throwable Associated exception or null of none.
   */
  public synchronized void abort(String reason, Throwable throwable) {
    if (throwable != null) {
      Log.error(reason, throwable);
    } else {
      Log.error(reason);
    }
    // Stop is called before aborted is set, so a caller may briefly see the driver stopped but not
    // yet aborted.
    stop("Aborting runner");
    aborted = true;
  }

  /**
   * @return true if this driver has been aborted.
   */
  public synchronized boolean isAborted() {
    return aborted;
  }

  /**
   * Stops the execution of this driver.
   *
   * @param reason For stopping.
   */
  @Override
  public synchronized void stop(String reason) {
    Log.info(reason);
    stopped = true;
  }

  /**
   * @return true if the driver has been stopped, false otherwise.
   */
  public synchronized boolean isStopped() {
    return stopped;
  }

  /**
   * Freeze the execution of the driver thread till the reconfiguration has
   * been completed.
   */
  public synchronized void freeze() {
    // Only sets the flag; the run loop checks it once per pass, so a tuple already being read or
    // processed still completes.
    pause = true;
  }

  /**
   * Unfreezes the flowlet driver.
   */
  public synchronized void unfreeze() {
    pause = false;
    synchronized (pauseLock) {
      // Wakes the driver thread parked in run(); one that has not parked yet sees pause false
      // under the same lock and does not park.
      pauseLock.notify();
    }
  }

  /**
   * @return current state of pause.
   */
  public boolean shouldPause() {
    return pause;
  }

  /**
   * Starts the process of reading and driving the flowlet.
   */
  @Override
  public void run() {
    // One timeout shared by every synchronous actor call in this loop: initialize, configure,
    // generate, process and destroy.
    Timeout timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS));
    ActorSyncCall<Boolean> actorSyncCall = new ActorSyncCall<Boolean>(flRef);
    // First call is to initialize the Flowlet. It should be synchronized
    // call.
    Boolean initializationSuccess = actorSyncCall.get(
      new InitializeRequest(null), timeout);
    // Initialization must succeed before configuration; on failure the driver aborts and never
    // reaches the read loop or destroy.
    if (!initializationSuccess) {
      abort("Failed to initialize flowlet " + cxt.getFlowletId(),
            new RuntimeException("Failed initializing flowlet"));
      return;
    }

    // Now setup the input and output streams. We call the flowlet actor and it in
    // turn can configure itself and the output collector processor.
    ActorSyncCall<Boolean> configActorSyncCall = new ActorSyncCall<Boolean>(flRef);
    Boolean configStatus = configActorSyncCall.get(
      new ConfigureRequest(), timeout);

    if (!configStatus) {
      abort("Configuring streams for flowlet actor and OCP actor failed. "
              + "Flowlet " + cxt.getFlowletId(),
        new RuntimeException("Configuring streams for flowlet actor and " +
          "OCP actor failed. Flowlet + " + cxt.getFlowletId()));
      return;
    }

    // Unlike the checks above this one does not return, so the loop still starts after the abort
    // has set stopped, and destroy is then sent.
    if (!registerWithSerializer()) {
      abort("Failed to register schema with serializer on input streams " +
              "in flowlet " + cxt.getFlowletId(),
            new RuntimeException("Failed to register schema with serializer " +
                                   "on input streams in flowlet " + cxt.getFlowletId()));
    }

    InputStreamSelector selector = new RoundRobinStreamSelector(streams);
    // The backoff starts at 1 ms and doubles on each empty read up to 2000 ms: 1, 2, 4, ... 1024,
    // 2000.
    int interval = BACKOFF_MIN;
    while(! isStopped()) {
      if(shouldPause()){
        Log.info("Driver for flowlet '{}' has been requested to be paused as" +
                   " there is reconfigure in progress.", cxt.getFlowletId());
        try {
          synchronized (pauseLock) {
            // Parks until unfreeze() notifies, unless unfreeze() already ran; a spurious wakeup or
            // interrupt just falls through to the next pass, which checks the pause flag again.
            if (pause) {
              pauseLock.wait();
            }
          }
          Log.info("Out of reconfigure mode, starting to run the flowlet again.", cxt.getFlowletId());
        } catch (InterruptedException e) {
          // Interrupted while paused; carry on with the loop.
        }
      }

      // Source flowlets have no input queue, so each pass asks the actor to generate tuples
      // instead of reading.
      if(cxt.isSource()) {
        if(cxt.isAsync()) {
          // Asynchronous mode fires the request without waiting, so the loop can send generate
          // requests as fast as it spins.
          flRef.tell(new TupleGenerateRequest(streams));
        } else {
          ActorSyncCall<Boolean> genActorSyncCall
                        = new ActorSyncCall<Boolean>(flRef);
          genActorSyncCall.get(new TupleGenerateRequest(streams), timeout);
        }
      } else {
        ImmutablePair<DequeueResult, TupleInputStreamDescriptor> sd;
        try {
          cxt.getMetrics().meter(FlowletDriver.class, "tuples.attempt.read", 1);
          sd = reader.get(selector);
          // A null pair or half-empty pair is skipped straight away, without backoff, so the loop
          // retries at once.
          if(sd == null || sd.getFirst() == null || sd.getSecond() == null) {
            Log.trace("Read input selector -- empty field");
            continue;
          }
        } catch (OperationException e) {
          // A queue error ends the loop; continue goes back to the loop test, which now sees
          // stopped and falls through to destroy.
          stop("Nonrecoverable error encountered while reading queue, " +
                 "check the flowlet '" + cxt.getFlowletId() + "', flow '"
                        + cxt.getFlowId() + "'. Reason : " + e.getStatusMessage());
          continue;
        }
        if(sd.getFirst().isEmpty()) {
          try {
            Log.trace("Read but seems empty from queue {} for flowlet {}.",
                          sd.getFirst().toString(), cxt.getFlowletId());
            // Sleeps the current interval before growing it, so the first empty read waits 1 ms.
            Thread.sleep(interval);
            interval = Math.min(BACKOFF_MAX, interval * BACKOFF_EXP);
            continue;
          } catch (InterruptedException e) {
            Log.info("We have been interrupted during a backoff.");
            continue;
          }
        }
        // A successful read halves the interval rather than resetting it, e.g. 2000 ms drops to
        // 1000 ms, then 500 ms.
        interval = Math.max(BACKOFF_MIN, interval / BACKOFF_EXP);
        Log.trace("Successful read from queue {} for flowlet {}.",
                      sd.getFirst().toString(), cxt.getFlowletId());

        // The serializer is looked up by input stream name in this thread's map, filled by
        // registerWithSerializer on this same thread.
        Tuple tuple = serializers.get().get(sd.getSecond().getName()).
                deserialize(sd.getFirst().getValue());
        if(tuple == null) {
          Log.error("Tuple is null");
          continue;
        }

        cxt.getMetrics().meter(FlowletDriver.class, "tuples.read", 1);
        TupleInternal tupleInternal = new TupleInternalImpl(tuple);
        // The entry pointer travels with the tuple so the output collector can ack exactly this
        // queue entry later.
        tupleInternal.setPointer(sd.getFirst().getEntryPointer());
        TupleContext context = new TupleContextImpl(sd.getSecond(), streams.getOutputStreams());

        TupleProcessRequest processRequest =
                new TupleProcessRequest(tupleInternal, context);
        if(cxt.isAsync()) {
          flRef.tell(processRequest);
        } else {
          ActorSyncCall<Boolean> processActorSyncCall
                                      = new ActorSyncCall<Boolean>(flRef);
          Boolean processStatus = processActorSyncCall.get(processRequest, timeout);
        }
        // Counted after the request is sent; OutputCollectorProcessor decrements it on a
        // successful batch or on an ack.
        cxt.incrementInFlightRequests();
      }
    }
    ActorSyncCall<Boolean> destroyActorSyncCall = new ActorSyncCall<Boolean>(flRef);
    Boolean destroyStatus =
            destroyActorSyncCall.get(new DestroyRequest(null), timeout);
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
   * Registers types for our serializers.
   *
   * @return true if successfully registered the types, false otherwise.
   */
  private boolean registerWithSerializer () {
    Log.trace("Registering input stream serializers for flowlet {}", cxt.getFlowletId());
    for (String stream : cxt.getInputStreamURIs().keySet()) {
      TupleInputStreamDescriptor descriptor = null;
      // The stream name "in" maps to the default input stream; every other name is looked up among
      // the named input streams.
      if ("in".equals(stream)) {
        descriptor = streams.getDefaultInputStream();
      } else {
        descriptor = streams.getInputStreams().get(stream);
      }
      if (descriptor != null) {
        // Registration order must match the writer's, so fields are registered sorted by name.
        TupleSerializer serializer = new TupleSerializer(true, cxt.getClassLoader());
        List<Field> fields = fieldComparator.immutableSortedCopy(descriptor.getSchema().getFields());
        for (Field field : fields) {
          Log.trace("Flowlet '{}', stream '{}', field '{}', class '{}' registered",
            new Object[]{cxt.getFlowletId(), stream, field.getName(), field.getType().getSimpleName()});
          serializer.register(field.getType());
        }
        serializers.get().put(stream, serializer);
      } else {
        // One stream without a descriptor fails the whole registration, but serializers already
        // added for earlier streams stay in the map.
        return false;
      }
    }
    return true;
  }
}
