package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;

import com.meltalia.api.data.BatchCollectionClient;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.flow.flowlet.internal.OutputCollectorImpl;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.OCPResponse;

/**
 * Is responsible for making the source flowlet yield
 * tuples and sending them to the OCP.
 */
final class SourceProcessor extends AbstractFlowletProcessor {
  /** Reference to the source flowlet which will generate Tuples for the flowlet */
  private final SourceFlowlet flowlet;

  /**
   * Creates an instance for processing the source flowlet.
   *
   * @param context
   * @param flowlet
   * @param ocRef
   * @param streams
   */
  public SourceProcessor(FlowletExecutionContext context,
                         SourceFlowlet flowlet,
                         ActorRef ocRef,
                         StreamsConfigurationAccessor streams) {
    super(context, flowlet, ocRef, streams);
    this.flowlet = flowlet;
  }

  @Override
  public void process() throws FlowletProcessorException {
    // A new collector per call keeps output from one generate() separate from the next.
    OutputCollectorImpl collector = new OutputCollectorImpl(
      getStreams().getDefaultOutputStream(),
      getStreams().getOutputStreams());
    // Collection clients are pointed at this collector so anything they emit during generate()
    // joins the same batch.
    for(BatchCollectionClient client : getFlowletContext().getCollectionClients()){
      client.setCollector(collector);
    }

    // Generate new data.
    try {
      long start_time = System.nanoTime();
      flowlet.generate(collector);
      // The collector is closed before sending, so late emits cannot change the batch in flight.
      collector.stopAccepting();
      sendToOCP(collector);
      // The processed meter counts one per generate() batch, not per tuple, and only after sending
      // succeeds.
      getFlowMetrics().meter("processed", 1);
    } catch (ClassCastException e) {
      getFlowMetrics().counter("flowlet.failure.count",1);
      // A cast failure in the flowlet usually comes from reading a tuple field as the wrong type.
      throw new FlowletProcessorException("Unable to cast, seems like problem in tuple.get API call.", e);
    } catch (Exception e) {
      getFlowMetrics().counter("flowlet.failure.count",1);
      throw new FlowletProcessorException(e);
    }
  }

  /**
   * Empty implementation of response handling from OCP for source flowlet.
   *
   * @param response
   */
  @Override
  public void handleResponse(OCPResponse response) {}
}
