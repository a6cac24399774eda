/*
 * Supplies flowlets whose work methods do nothing and whose configure methods only set default
 * tuple schemas, so flow tests can exercise schema matching between connected flowlets.
 * SimpleSourceFlowlet emits A (Integer) and B (String). SimpleComputeFlowlet takes A and B and
 * emits A, B and D (List), SimpleSinkFlowlet takes A, B and D, and SimpleStreamFlowlet takes the
 * event schema and emits A and B. Chaining the source or stream flowlet, then compute, then sink
 * therefore pairs equal schemas at each edge, while source straight to sink leaves D unmatched.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;
import com.meltalia.flow.definition.api.FlowDefinition;

import java.util.List;

/**
 * Container for some representative Flowlets for testing purposes.
 */
public final class Flowlets {
  /**
   * Builds the same source, compute, sink chain that FlowValidatorImplTest sets up by hand, and
   * getFlow returns null.
   */
  public static class MyFlow implements Flow {
    @Override
    public void configure(FlowSpecifier specifier) {
      specifier.name("correct");
      specifier.email("me@company.example");
      specifier.application("personalization");
      specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
      specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
      specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
      specifier.connection("source", "compute");
      specifier.connection("compute", "sink");
    }

    public FlowDefinition getFlow() {
      return null;
    }
  }

  public static class SimpleSourceFlowlet extends SourceFlowlet {
    public void generate(OutputCollector collector) { }

    public void configure(StreamsConfigurator configurator) {
      // Kept equal to SimpleComputeFlowlet's input schema, which the valid chains in
      // FlowValidatorImplTest depend on.
      TupleSchema out = new TupleSchemaBuilder().add("A", Integer.class)
        .add("B", String.class)
        .create();
      configurator.getDefaultTupleOutputStream().setSchema(out);
    }
  }

  public static class SimpleComputeFlowlet extends ComputeFlowlet {
    public void process(Tuple tuple, TupleContext context, OutputCollector collector) { }

    public void configure(StreamsConfigurator configurator) {
      TupleSchema in = new TupleSchemaBuilder().add("A", Integer.class)
        .add("B", String.class)
        .create();

      // Adds D on top of the input fields, which gives exactly the A, B, D schema that
      // SimpleSinkFlowlet declares as its input.
      TupleSchema out = new TupleSchemaBuilder().add("A", Integer.class)
        .add("B", String.class)
        .add("D", List.class)
        .create();

      configurator.getDefaultTupleInputStream().setSchema(in);
      configurator.getDefaultTupleOutputStream().setSchema(out);
    }
  }

  /**
   * Unlike SimpleSourceFlowlet, this is a ComputeFlowlet with an input schema, set to
   * TupleSchema.EVENT_SCHEMA. That input is what the tests route a stream into.
   */
  public static class SimpleStreamFlowlet extends ComputeFlowlet {
    public void process(Tuple tuple, TupleContext context, OutputCollector collector) { }

    public void configure(StreamsConfigurator configurator) {
      TupleSchema in = TupleSchema.EVENT_SCHEMA;
      TupleSchema out = new TupleSchemaBuilder().add("A", Integer.class)
        .add("B", String.class)
        .create();

      configurator.getDefaultTupleInputStream().setSchema(in);
      configurator.getDefaultTupleOutputStream().setSchema(out);
    }
  }

  public static class SimpleSinkFlowlet extends SinkFlowlet {
    public void consume(Tuple tuple, TupleContext context) { }

    public void configure(StreamsConfigurator configurator) {
      TupleSchema in = new TupleSchemaBuilder().add("A", Integer.class)
        .add("B", String.class)
        .add("D", List.class)
        .create();

      configurator.getDefaultTupleInputStream().setSchema(in);
    }
  }
}
