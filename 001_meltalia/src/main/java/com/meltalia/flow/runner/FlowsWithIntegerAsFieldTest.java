/*
 * Runs a three-flowlet pipeline on an in-memory data fabric and checks the total that reaches the
 * end. The source emits integers in field "A", the identity compute forwards each tuple unchanged,
 * and the sink adds each value into a static sum. Static fields are the only link between the
 * flowlets and the test thread, which polls them instead of holding flowlet instances. The test
 * waits for the source to finish, then waits for the sum to reach the expected value, then stops
 * the flow; the 20 second timeout fails the test if either loop never ends.
 */
package com.meltalia.flow.runner;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FlowTestHelper;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import org.junit.Assert;
import org.junit.Test;

public class FlowsWithIntegerAsFieldTest {
  private static final Integer ITERATIONS = 100;

  /**
   * Connections refer to flowlets by the names given in the flowlet calls, so a renamed flowlet
   * must be renamed in its connection too.
   */
  public static class IntegerFlow implements Flow {
    @Override
    public void configure(FlowSpecifier specifier) {
      specifier.name("integertestflow");
      specifier.email("owner@example.com");
      specifier.application("personalization");
      specifier.flowlet("IntegerSource", SourceGeneratingInteger.class, 1);
      specifier.flowlet("IntegerCompute", IntegerIdentity.class, 1);
      specifier.flowlet("SumOfIntegers", SumOfIntegers.class, 1);
      specifier.connection("IntegerSource", "IntegerCompute");
      specifier.connection("IntegerCompute", "SumOfIntegers");
    }
  }

  public static class SourceGeneratingInteger extends SourceFlowlet {
    /**
     * Static so the test can read it without a flowlet instance, and volatile so the polling
     * thread sees each increment.
     */
    public static volatile Integer counter = 0;
    @Override
    public void generate(OutputCollector collector) {
      // Emits values 0 through ITERATIONS - 1, so ITERATIONS tuples, then generates nothing more.
      if(counter >= ITERATIONS) return;
      collector.add(new TupleBuilder()
        .set("A", counter)
        .create());
      counter++;
    }

    @Override
    public void configure(StreamsConfigurator configurator) {
      // The output schema must match the input schema declared by the downstream flowlet, here one
      // Integer field "A".
      configurator.getDefaultTupleOutputStream()
        .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class)
        .create());
    }
  }

  public static class IntegerIdentity extends ComputeFlowlet {
    public static Integer counter = 0;
    @Override
    public void process(Tuple tuple, TupleContext context, OutputCollector collector) {
      collector.add(tuple);
      counter++;
    }

    @Override
    public void configure(StreamsConfigurator configurator) {
      configurator.getDefaultTupleInputStream()
        .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class)
        .create());
      configurator.getDefaultTupleOutputStream()
        .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class)
        .create());
    }
  }

  public static class SumOfIntegers extends SinkFlowlet {
    /**
     * Volatile so the test thread's polling loop sees each new total.
     */
    public static volatile Integer sum = 0;

    @Override public void consume(Tuple tuple, TupleContext context) {
      // The cast holds because every schema in this flow declares "A" as Integer.
      Integer i = (Integer) tuple.get("A");
      sum += i;
    }

    @Override
    public void configure(StreamsConfigurator configurator) {
      configurator.getDefaultTupleInputStream()
        .setSchema(new TupleSchemaBuilder()
        .add("A", Integer.class)
        .create());
    }
  }

  @Test(timeout = 20000)
  public void testFlowWithFlowletsHavingSchemaThatHaveIntegerFields()  throws Exception {
    // The executor from these in-memory modules is handed to the flow, so no external data store
    // is needed.
    Injector injector = Guice.createInjector(new Module[]{new DataFabricModules().getInMemoryModules()});
    OperationExecutor executor = injector.getInstance(OperationExecutor.class);
    CConfiguration configuration = CConfiguration.create();
    FlowTestHelper.TestFlowHandle handler = FlowTestHelper.startFlow(new IntegerFlow(), configuration, executor);
    Assert.assertTrue(handler.isSuccess());
    while(SourceGeneratingInteger.counter < ITERATIONS) {
      Thread.sleep(100);
    }
    // The counter is read once, after the source has emitted all ITERATIONS values.
    Integer N = SourceGeneratingInteger.counter;
    // With N = 100 this gives 100 * 99 / 2 = 4950, the sum of 0 through 99.
    Integer Total = N*(N-1)/2;

    // The loop ends only on an exact match; a total that never matches is failed by the test
    // timeout.
    while(SumOfIntegers.sum.intValue() != Total.intValue()) {
      Thread.sleep(100);
    }
    Assert.assertTrue(FlowTestHelper.stopFlow(handler));
  }
}
