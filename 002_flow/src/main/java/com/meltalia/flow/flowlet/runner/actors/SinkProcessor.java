package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;

import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.StreamsConfiguratorImpl;
import com.meltalia.flow.flowlet.internal.TupleInternal;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.commands.OCPResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the extension of the {@link AbstractFlowletProcessor} class
 * that implements the process and handleResponse method
 * for the SinkFlowlet type of flowlet.
 */
final class SinkProcessor extends AbstractFlowletProcessor {
  private static final Logger Log = LoggerFactory.getLogger(SinkProcessor.class);

  /** Reference to the instance of the sink flowlet */
  private final SinkFlowlet flowlet;

  /** StreamsConfigurator for this type of the flowlet, always empty */
  private final StreamsConfigurator configurator;

  /**
   * Creates the processor
   * @param context
   * @param flowlet
   * @param ocRef
   * @param streams
   */
  public SinkProcessor(FlowletExecutionContext context,
                       SinkFlowlet flowlet,
                       ActorRef ocRef,
                       StreamsConfigurationAccessor streams) {
    // The base class receives the flowlet and output streams; this subclass keeps its own typed
    // reference for consume().
    super(context, flowlet, ocRef, streams);

    this.flowlet = flowlet;
    // Sink flowlets emit nothing, so the configurator is a fresh, never-populated instance.
    this.configurator = new StreamsConfiguratorImpl();
  }

  /**
   * Process tuple using the SinkFlowlet defined for
   * the SinkProcessor
   *
   * @param tuple
   * @param context
   */
  @Override
  public final void process(final TupleInternal tuple,
                            final TupleContext context)
    throws FlowletProcessorException {
    try {
      long start_time = System.nanoTime();
      // The tuple is acknowledged only after consume() returns, so a throwing flowlet leaves it
      // unacknowledged.
      flowlet.consume(tuple.getTuple(), context);
      ack(tuple, context);
    } catch (ClassCastException e) {
      getFlowMetrics().counter("flowlet.failure.count",1);
      throw new FlowletProcessorException(e);
    } catch (Exception e) {
      getFlowMetrics().counter("flowlet.failure.count", 1);
      throw new FlowletProcessorException(e);
    }
  }

  /**
   * Sinks send nothing to the OCP, so there are no responses to handle.
   */
  @Override
  public final void handleResponse(OCPResponse response) {
    // do nothing.
  }
}
