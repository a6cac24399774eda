/*
 * Computes the larger of two integers for each tuple. configure declares an input schema with
 * Integer fields A and B and an output schema with a single Integer field A. process reads both
 * fields and emits one tuple holding the maximum under A. A null tuple is dropped without emitting
 * anything.
 */
package com.meltalia.flow.flowlet.runner;

import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MaxFlowlet extends ComputeFlowlet {
  /**
   * Logger instance for this class.
   */
  private static final Logger LOG =
    LoggerFactory.getLogger(MaxFlowlet.class);

  @Override
  public void configure(StreamsConfigurator configurator) {
    configurator.getDefaultTupleInputStream()
      .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class).add("B", Integer.class)
        .create());

    configurator.getDefaultTupleOutputStream()
      .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class)
        .create());
  }

  @Override
  public void process(Tuple tuple, TupleContext context,
                      OutputCollector collector) {

    if(tuple == null) {
      return;
    }

    Integer a = (Integer) tuple.get("A");
    Integer b = (Integer) tuple.get("B");

    // Ties go to b, so A=3, B=7 gives 7 and A=5, B=5 gives b's 5.
    Integer max = a > b ? a : b;
    collector.add(new TupleBuilder().set("A", max).create());
  }
}
