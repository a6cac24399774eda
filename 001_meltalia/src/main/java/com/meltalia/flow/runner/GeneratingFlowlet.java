/*
 * Defines a source flowlet that emits no tuples and whose lifecycle and configuration callbacks
 * are empty. Its only behaviour is onFailure, which returns RETRY for any failed tuple. It can
 * serve as a placeholder source wherever a flow needs a source flowlet but no data.
 */
package com.meltalia.flow.runner;

import com.meltalia.api.flow.flowlet.FailureHandlingPolicy;
import com.meltalia.api.flow.flowlet.FailureReason;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;

/**
 * Stub source flowlet that generates nothing.
 */
public class GeneratingFlowlet extends SourceFlowlet {

  @Override
  public void initialize() {

  }

  @Override
  public void configure(StreamsConfigurator configurator) {
  }

  @Override
  public void destroy() {

  }

  @Override
  public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context, FailureReason reason) {
    // Returns RETRY regardless of the tuple, context or reason.
    return FailureHandlingPolicy.RETRY;
  }

  @Override
  public void onSuccess(Tuple tuple, TupleContext context) {
    // Do nothing.
  }

  @Override
  public void generate(OutputCollector collector) {
    // Do nothing.
  }
}
