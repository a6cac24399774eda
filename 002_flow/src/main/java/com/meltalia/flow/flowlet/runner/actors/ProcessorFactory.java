package com.meltalia.flow.flowlet.runner.actors;

import akka.actor.ActorRef;

import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;

/**
 * Creates Akka Processors for Flowlets.
 */
public final class ProcessorFactory {

  /**
   * Creates an instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.ComputeProcessor}.
   *
   * @param context containing information about the flowlet.
   * @param compute instance of compute flowlet.
   * @return instance of {@link com.meltalia.flow.flowlet.runner.actors.ComputeProcessor}.
   */
  public static ComputeProcessor create(FlowletExecutionContext context,
                                        ComputeFlowlet compute,
                                        ActorRef ocpRef,
                                        StreamsConfigurationAccessor streams) {
    return new ComputeProcessor(context, compute, ocpRef, streams);
  }

  /**
   * Creates an instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.SinkProcessor}.
   *
   * @param context containing information about the flowlet.
   * @param sink instance of sink flowlet.
   * @return instance of {@link com.meltalia.flow.flowlet.runner.actors.SinkProcessor}.
   */
  public static SinkProcessor create(FlowletExecutionContext context,
                                     SinkFlowlet sink,
                                     ActorRef ocpRef,
                                     StreamsConfigurationAccessor streams) {
    return new SinkProcessor(context, sink, ocpRef, streams);
  }

  /**
   * Creates an instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.SourceProcessor}.
   *
   * @param context containing information about the flowlet.
   * @param source instance of source flowlet.
   * @return instance of {@link com.meltalia.flow.flowlet.runner.actors.SourceProcessor}.
   */
  public static SourceProcessor create(FlowletExecutionContext context,
                                       SourceFlowlet source,
                                       ActorRef ocpRef,
                                       StreamsConfigurationAccessor streams) {
    return new SourceProcessor(context, source, ocpRef, streams);
  }

  /**
   * Creates an instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.FlowletDriver}.
   *
   * @param context containing information about the flowlet.
   * @param flowlet instance of flowlet.
   * @return instance of {@link com.meltalia.flow.flowlet.runner.actors.FlowletDriver}
   */
  public static FlowletDriver create(FlowletExecutionContext context,
                                     ActorRef flowlet,
                                     StreamsConfigurationAccessor streams) {
    // This overload builds the driver rather than a processor; it takes the flowlet's actor
    // reference, not the flowlet itself.
    return new FlowletDriver(context, flowlet, streams);
  }

  /**
   * Creates an instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.OutputCollectorProcessor}.
   *
   * @param context containing information about the flowlet.
   * @return instance of
   * {@link com.meltalia.flow.flowlet.runner.actors.OutputCollectorProcessor}
   */
  public static OutputCollectorProcessor
         create(FlowletExecutionContext context,
                StreamsConfigurationAccessor streams) {
    // This overload takes no flowlet and builds the single output collector actor for the context.
    return new OutputCollectorProcessor(context, streams);
  }
}
