package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;

import com.meltalia.api.data.BatchCollectionClient;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.FailureHandlingPolicy;
import com.meltalia.api.flow.flowlet.FailureReason;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.flow.flowlet.internal.OutputCollectorImpl;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.TupleContextModifier;
import com.meltalia.flow.flowlet.internal.TupleInternal;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.OCPResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flowlet processor that runs a {@link ComputeFlowlet} as an actor.
 *
 * <p>
 *   The parent class {@link AbstractFlowletProcessor} provides default implementation to most methods
 *   thereby hiding the complexity from the derived class.
 * </p>
 */
final class ComputeProcessor extends AbstractFlowletProcessor {

  private final static Logger Log = LoggerFactory.getLogger(ComputeProcessor.class);

  /**
   * Flowlet that's going to execute.
   */
  private final ComputeFlowlet flowlet;

  /**
   * Constructs an instance of Flowlet actor. It's a concrete instance of a flowlet.
   *
   * @param context Context of execution
   * @param flowlet Instance of {@link ComputeFlowlet}
   * @param ocRef {@link akka.actor.ActorRef} of Output Collection Process
   */
  public ComputeProcessor(FlowletExecutionContext context, ComputeFlowlet flowlet, ActorRef ocRef,
                          StreamsConfigurationAccessor streams) {
    super(context, flowlet, ocRef, streams);
    this.flowlet = flowlet;
  }

  /**
   * Processes a tuple with the {@link ComputeFlowlet} and sends its output to the OCP.
   * On failure the flowlet's failure policy decides whether the tuple is retried or acked;
   * it is acked once the retry limit is exceeded.
   *
   * @param tuple
   * @param context
   * @throws FlowletProcessorException
   */
  @Override
  public void process(TupleInternal tuple, TupleContext context) throws FlowletProcessorException {
    // Loops until the tuple is handed to the OCP or acked. A RETRY policy re-runs the flowlet on
    // the same thread straight away, with no delay.
    boolean keepTrying = true;
    while(keepTrying) {
      try {
          // A new collector for every attempt, so output from a failed attempt is never sent.
          OutputCollectorImpl collector = new OutputCollectorImpl(getStreams().getDefaultOutputStream(),
                                                                  getStreams().getOutputStreams());
          for(BatchCollectionClient client : this.getFlowletContext().getCollectionClients()) {
            client.setCollector(collector);
          }
          // This start time is never read.
          long start = System.nanoTime();
          this.flowlet.process(tuple.getTuple(), context, collector);
          // Output is closed before sending, so nothing can be added after it is handed to the
          // OCP.
          collector.stopAccepting();
          // The boolean result is ignored. In sync mode a failed OCP response reaches
          // handleResponse through the response path.
          sendToOCP(tuple, context, collector);
          keepTrying = false;
        } catch(Exception e) {
          Log.warn("Flowlet {} throwing exception. Reason : {}.", getExecutionContext().getFlowletId(), e.getMessage());
          Log.warn(StackTraceUtil.toStringStackTrace(e));
          getFlowMetrics().counter("flowlet.failure", 1);
          TupleContextModifier modifier = (TupleContextModifier)context;
          // The retry count is stored in the tuple context, so it carries over into handleResponse
          // retries. Example: after the 11th failure the count is 11, which is greater than 10, so
          // the tuple is acked.
          int retryCount = context.getRetryCount() + 1;
          modifier.setRetryCount(retryCount);
          FailureHandlingPolicy policy =
            flowlet.onFailure(tuple.getTuple(), context, new FailureReason(FailureReason.Type.IO_ERROR, e.getMessage()));
          // With a policy other than IGNORE or RETRY, keepTrying stays true and the loop runs
          // again just like a retry.
          if (policy == FailureHandlingPolicy.IGNORE || retryCount > FLOWLET_MAX_RETRY_PROCESS_INVOKE) {
              // since flowlet doesn't want to process the tuple, we need to ack it
              // so it doesn't show up in pending queue of {@code TupleTracker}.
              ack(tuple, context);
              keepTrying = false;
            } else if (policy == FailureHandlingPolicy.RETRY) {
              continue;
            }
        } catch(Throwable t) {
          // This catches Errors, which the Exception handler above does not.
          Log.warn("Flowlet {} throwing exception. Reason : {}.", getExecutionContext().getFlowletId(), t.getMessage());
          // The error is not recoverable, so the tuple is acked and the error is rethrown.
          ack(tuple, context);
          getFlowMetrics().counter("flowlet.failure", 1);
          throw new FlowletProcessorException(t);
        }
    }
  }

  /**
   * On receiving a {@link OCPResponse} message from {@link com.meltalia.flow.flowlet.runner.actors.OutputCollectorProcessor}
   * it handles the response accordingly.
   *
   * @param response
   */
  @Override
  public void handleResponse(OCPResponse response) {
    // "Sucessfull" is the method name as it stands.
    if (response.isSucessfull()) {
        Log.trace("OCP success received in flowlet {}, tuple {}", getName(), response.getTuple().toString());
        this.flowlet.onSuccess(response.getTuple().getTuple(), response.getContext());
        getFlowMetrics().meter("processed", 1);
    } else {
      Log.warn("OCP failure received in flowlet {}, tuple {}", getName(), response.getTuple().toString());
      FailureHandlingPolicy policy = flowlet.onFailure(response.getTuple().getTuple(), response.getContext(),
        new FailureReason(FailureReason.Type.UNKNOWN, response.getMessage()));
      if (policy != FailureHandlingPolicy.IGNORE) {
        // The count is checked before it is incremented. Example: with a count of 11, which is
        // greater than 10, the tuple is acked and not processed again.
        int i = response.getContext().getRetryCount();
        if (i > FLOWLET_MAX_RETRY_PROCESS_INVOKE) {
          ack(response.getTuple(), response.getContext());
          return;
        }
        TupleContextModifier context = (TupleContextModifier)response.getContext();
        context.setRetryCount(i + 1);
        // Re-runs process on the actor thread. That call can in turn send to the OCP and come back
        // here, and the shared retry count limits how many times this repeats.
        process(response.getTuple(), response.getContext());
      } else if (policy == FailureHandlingPolicy.IGNORE) {
        ack(response.getTuple(), response.getContext());
      }
    }
  }
}
