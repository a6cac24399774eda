package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;
import scala.concurrent.duration.Duration;
import akka.util.Timeout;

import com.meltalia.api.common.LogDispatcher;
import com.meltalia.api.common.LogTag;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.FlowletContext;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.common.logging.FlumeLogDispatcher;
import com.meltalia.common.logging.LocalLogDispatcher;
import com.meltalia.common.metrics.CMetrics;
import com.meltalia.common.utils.ActorSyncCall;
import com.meltalia.flow.common.FlowLogTag;
import com.meltalia.flow.flowlet.internal.FlowletContextImpl;
import com.meltalia.flow.flowlet.internal.OutputCollectorAccessor;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.StreamsConfiguratorImpl;
import com.meltalia.flow.flowlet.internal.TupleInternal;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.ConfigureRequest;
import com.meltalia.flow.flowlet.runner.commands.DestroyRequest;
import com.meltalia.flow.flowlet.runner.commands.InitializeRequest;
import com.meltalia.flow.flowlet.runner.commands.OCPRequest;
import com.meltalia.flow.flowlet.runner.commands.OCPResponse;
import com.meltalia.flow.flowlet.runner.commands.TupleAckRequest;
import com.meltalia.flow.flowlet.runner.commands.TupleGenerateRequest;
import com.meltalia.flow.flowlet.runner.commands.TupleProcessRequest;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract representation of the {@link Flowlet}
 * <p>
 *   Provides a default implementation of a flowlet. It's up to the
 *   implementing class to implement the process method
 * </p>
 */
abstract class AbstractFlowletProcessor extends UntypedActor implements FlowletProcessor {

  private final static Logger Log = LoggerFactory.getLogger(AbstractFlowletProcessor.class);

  /**
   * Retry limit for a tuple. Subclasses ack the tuple once its retry count is greater than this,
   * which allows 11 failed attempts.
   */
  protected static int FLOWLET_MAX_RETRY_PROCESS_INVOKE = 10;

  // Actor reference to the output collection processor.
  private final ActorRef ocpRef;
  // Execution context of the flowlet
  private final FlowletExecutionContext cxt;
  // Configuration of the Streams
  private final StreamsConfigurationAccessor streams;
  // Reference to flowlet.
  private Flowlet flowlet;

  /**
   * Created lazily by getFlowletContext and then reused, so the flowlet and its collection clients
   * share one context.
   */
  private FlowletContextImpl flowletContext;
  /**
   * Created fresh and used only by ConfigureRequest. It is separate from the streams passed in,
   * which come from the factory's own configure call.
   */
  private final StreamsConfigurator configurator;

  /**
   * Constructs an instance of abstract flowlet processor.
   * @param cxt
   * @param flowlet
   * @param ocpRef
   */
  public AbstractFlowletProcessor(FlowletExecutionContext cxt, Flowlet flowlet, ActorRef ocpRef,
                                  StreamsConfigurationAccessor streams) {
    this.cxt = cxt;
    this.flowlet = flowlet;
    this.ocpRef = ocpRef;
    this.configurator = new StreamsConfiguratorImpl();
    this.streams = streams;
  }

  /**
   * Returns the metrics of the execution context.
   * @return an instance of {@link CMetrics}
   */
  protected final CMetrics getFlowMetrics() {
    return cxt.getMetrics();
  }

  /**
   * Creates and returns the flowlet context.
   *
   * @return an instance of {@link FlowletContextImpl}
   */
  public final FlowletContextImpl getFlowletContext() {
    // Not synchronized. This is fine because an actor handles one message at a time.
    if (flowletContext == null) {
      OperationContext opContext = new OperationContext(cxt.getFlowIdentifier().getAccountId(),
                                                        cxt.getFlowIdentifier().getApplicationId());
      LogTag tag = new FlowLogTag(cxt.getFlowIdentifier().getAccountId(),
                                  cxt.getFlowIdentifier().getApplicationId(),
                                  cxt.getFlowIdentifier().getFlowId(),
                                  cxt.getRunId());
      LogDispatcher dispatcher;
      // Single-node mode logs locally; otherwise logs go through Flume. The setting defaults to
      // false, which means Flume.
      if(cxt.getConfiguration().getBoolean("execution.mode.singlenode", false)) {
        dispatcher = new LocalLogDispatcher(cxt.getConfiguration());
      } else {
        dispatcher = new FlumeLogDispatcher(cxt.getConfiguration());
      }
      flowletContext = new FlowletContextImpl(cxt.getOperationExecutor(), opContext,
                                             cxt.getInstanceId(), cxt.getFlowId(), tag, dispatcher,
                                             cxt.getUserMetrics());
    }
    return flowletContext;
  }

  /**
   * Sends the buffered output to the OCP. This method is invoked by the overriding
   * class when some data needs to be sent to the OCP.
   *
   * @param collector
   * @return true if the output was handed to the OCP successfully; false otherwise.
   */
  protected final boolean sendToOCP(OutputCollector collector) {
    Log.trace("Sending output tuples to OCP from ocp ... " + collector.toString());
    OCPRequest request = new OCPRequest((OutputCollectorAccessor)collector, getSelf());
    return sendToOCP(request);
  }

  /**
   * Sends the tuple produced from input processed to OCP. When a flowlet receives a tuple (designated as input)
   * it generates an output and sends to OCP. This method should be invoked to handle this processing.
   *
   * @param tuple
   * @param context
   * @param collector
   */
  protected final boolean sendToOCP(TupleInternal tuple, TupleContext context, OutputCollector collector) {
    OCPRequest request = new OCPRequest(tuple, context, (OutputCollectorAccessor)collector, getSelf());
    return sendToOCP(request);
  }

  /**
   * Sends the tuple output request to OCP.
   *
   * This is the method that should be used by those methods that need to delegate the responsibility to
   * sending request to OCP when they have already created a request.
   *
   * @param request Request corresponding to output generated by this flowlet.
   *
   * @return true if successful and false otherwise.
   */
  private final boolean sendToOCP(OCPRequest request) {
    // In async mode the request is sent without waiting, and the OCP response comes back later as
    // a message handled in onReceive. In sync mode the caller blocks for up to 20 seconds and
    // handles the response right away.
    Timeout timeout = new Timeout(Duration.create(20, TimeUnit.SECONDS));
    try {
      if (cxt.isAsync()) {
        ocpRef.tell(request);
        return true;
      }
      ActorSyncCall<OCPResponse> actorSyncCall = new ActorSyncCall<OCPResponse>(ocpRef);
      OCPResponse response = actorSyncCall.get(request, timeout);
      if (response != null) {
        handleResponse(response);
        return true;
      } else {
        // A timeout only logs and returns false. The tuple is not retried and not acked here.
        Log.warn("Unable to receive response from OCP with timeout of {}.",  timeout.toString());
      }
    } catch(Exception e) {
      Log.warn("Unable to process the output of tuples. Reason : {}", e.getMessage());
      return false;
    }
    return false;
  }

  /**
   * Acknowledges a tuple by sending an ack request to the OCP and meters it as processed.
   *
   * @param tuple
   * @param context
   */
  protected final void ack(TupleInternal tuple, TupleContext context) {
    // The sync ack waits 1 second and its result is ignored. The tuple is metered as processed
    // whether or not the ack arrived.
    Timeout timeout = new Timeout(Duration.create(1, TimeUnit.SECONDS));
    TupleAckRequest request = new TupleAckRequest(TupleAckRequest.SUCCESS, tuple, context, getSelf());
    if (cxt.isAsync()) {
      ocpRef.tell(request);
    } else {
      ActorSyncCall<Boolean> actorSyncCall = new ActorSyncCall<Boolean>(ocpRef);
      actorSyncCall.get(request, timeout);
    }
    getFlowMetrics().meter("processed", 1);
  }

  /**
   * Handles the command that's received by the actor.
   * @param message
   */
  @Override
  public void onReceive(Object message) {
    // This timeout is never used.
    Timeout timeout = new Timeout(Duration.create(10, TimeUnit.SECONDS));

    Log.trace("Flowlet {} received message {}.", cxt.getFlowletId(), message.getClass().getCanonicalName());

    if (message instanceof TupleGenerateRequest) {
      TupleGenerateRequest request = (TupleGenerateRequest)message;
      Log.trace("Request to generate tuple for source received. streams {}, flowlet {}",
                request.toString(), cxt.getFlowletId());
      // Exceptions from process() are not caught here. An exception skips the reply, so a sync
      // sender waits until its own timeout.
      process();
      if (!cxt.isAsync()) {
        getSender().tell(true);
      }
      return;
    } else if (message instanceof ConfigureRequest) {
      Log.trace("Received request for configuring flowlet {} processor", getName());
      try {
        // Configures against the fresh configurator. Any exception replies false instead of
        // failing the actor.
        flowlet.configure(configurator);
      } catch (Exception e) {
        getSender().tell(false);
        return;
      }
      // done with configuration of flowlet, let's send the good news back to sender.
      getSender().tell(true);
      return;
    } else if (message instanceof InitializeRequest) {
      Log.trace("Flowlet " + getName() + " received request to initialize.");
      InitializeRequest msg = (InitializeRequest)message;
      initialize(msg);
      return;
    } else if (message instanceof DestroyRequest) {
      Log.trace("Flowlet " + getName() + " received destroy request.");
      destroy((DestroyRequest)message);
      return;
    } else if (message instanceof TupleProcessRequest) {
      TupleProcessRequest msg = (TupleProcessRequest)message;
      try {
        process(msg.getTuple(), msg.getContext());
        if (! cxt.isAsync()) {
          getSender().tell(true);
        }
      } catch (Exception e) {
        // A failed tuple logs a warning and sends no reply, so in sync mode the sender only sees a
        // timeout. Retrying and acking are left to process() in the subclass.
        Log.warn("Failed processing tuple {}. Reason : {}", msg.getTuple().toString(), e.getMessage());
      }
      return;
    } else if (message instanceof OCPResponse) {
      OCPResponse response = (OCPResponse)message;
      handleResponse(response);
      return;
    }
  }

  /**
   * Handles initialize request for the flowlet.
   *
   * @param request
   */
  private void initialize(InitializeRequest request) {
    boolean good = true;
    // The return value is ignored; the flowlet gets the processor's own lazily built context
    // instead.
    request.getContext();
    FlowletContext flowletContext = this.getFlowletContext();
    try {
      flowlet.setFlowletContext(flowletContext);
      flowlet.initialize();
    } catch (Exception e) {
      Log.warn("Error during initialization of flowlet. Reason: " + e.getMessage(), e);
      good = false;
    }
    // Always replies, false on failure, so a runner waiting for initialization is not left
    // hanging.
    getSender().tell(good);
  }

  /**
   * Handles destroy request initiated from the flowlet runner. The actual implementation of
   * flowlet implements this callback.
   *
   * @param request
   */
  protected void destroy(DestroyRequest request) {
    boolean good = true;
    request.getContext();
    try {
      flowlet.destroy();
    } catch (Exception e) {
      Log.error("Error during while destroying the flowlet. Reason : {}", e.getMessage());
      good = false;
    }
    // Always replies to the sender, true or false, in the same way as initialize.
    getSender().tell(good);
  }

  /**
   * @return name of the flowlet.
   */
  public String getName() {
    return cxt.getFlowletId();
  }


  /**
   * @return streams accessor.
   */
  public StreamsConfigurationAccessor getStreams() {
    return streams;
  }

  /**
   * @return the ExecutionContext associated with this processor.
   */
  public FlowletExecutionContext getExecutionContext() {
    return this.cxt;
  }

  /**
   * Processes the request. The default implementation does nothing; sub classes override it as needed.
   */
  @Override
  public void process() throws FlowletProcessorException {}

  /**
   * Default does nothing, so processors that do not override it drop tuples without acking them.
   */
  @Override
  public void process(TupleInternal tuple, TupleContext context) throws FlowletProcessorException {}

  /**
   * Handles the response from the {@link OutputCollectorProcessor}. This method should
   * be implemented by all the sub-classes.
   *
   * @param response
   */
  protected abstract void handleResponse(final OCPResponse response) throws FlowletProcessorException;
}
