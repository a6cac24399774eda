/*
 * Runs a one-source, one-compute flow on an in-memory data fabric and checks how batch collection
 * clients receive their collectors. Each flowlet registers a tester with its flowlet context. On
 * every call the tester asserts that it was given a new collector, that the batch collector and
 * the output collector are the same object, and that the previous call's collectors reject
 * additions. The source writes keyA through the batch collector and keyB through its output
 * collector, then emits the value. The compute flowlet reads both keys back from the data fabric.
 * The test thread polls the static counters until both reach ITERATIONS, then stops the flow.
 */
package com.meltalia.flow.runner;

import com.meltalia.api.data.BatchCollectionClient;
import com.meltalia.api.data.BatchCollectionRegistry;
import com.meltalia.api.data.BatchCollector;
import com.meltalia.api.data.Delete;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.Write;
import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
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

import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class FlowWithCollectionClientTest {

  /**
   * When true, the source and compute flowlets print each value they send or receive.
   */
  static boolean debug = false;

  /**
   * Caps the source at this many emitted values and is the run count that compute's destroy
   * asserts.
   */
  private static final Integer ITERATIONS = 3;

  /**
   * keyA is written through the registered batch collector and keyB through the output collector,
   * so compute can check that both paths store data.
   */
  private static final byte[] keyA = { 'a' }, keyB = { 'b' };


  public static class TestFlow implements Flow {

    @Override
    public void configure(FlowSpecifier specifier) {
      specifier.name("testflow");
      specifier.email("me@company.example");
      specifier.application("test");
      specifier.flowlet("MySource", SourceWithCollection.class, 1);
      specifier.flowlet("MyCompute", ComputeWithCollection.class, 1);
      // A connection given only flowlet names links the source's default output stream to
      // compute's default input stream.
      specifier.connection("MySource", "MyCompute");
    }
  }

  // this class implements the collection client interface and will write data
  // on request via the batch collection provided in the context
  static class CollectionClientTester implements BatchCollectionClient {

    /**
     * The previous* fields keep the collectors from the prior call so verify can check that they
     * were replaced and are now closed.
     */
    private BatchCollector batch = null;
    private BatchCollector previousBatch = null;
    private OutputCollector output = null;
    private OutputCollector previousOutput = null;

    /**
     * Static, so the source's tester instance and the compute's tester instance share it. It
     * supplies the written values and is the source's stop condition.
     */
    static volatile int counter = 0;

    public CollectionClientTester(BatchCollectionRegistry registry) {
      // The flowlet context is passed in as the registry. Registering is what causes setCollector
      // to be called with a batch collector.
      registry.register(this);
    }

    public void setCollector(BatchCollector collector) {
      this.previousBatch = this.batch;
      this.batch = collector;
    }

    public void setOutputCollector(OutputCollector collector) {
      this.previousOutput = this.output;
      this.output = collector;
    }

    /**
     * Must run after setOutputCollector for the current call. Otherwise the output checks compare
     * against the prior call's collector.
     */
    public void verify() {
      Assert.assertNotNull(this.batch);
      Assert.assertNotNull(this.output);
      Assert.assertNotSame(this.batch, this.previousBatch);
      Assert.assertNotSame(this.output, this.previousOutput);
      Assert.assertSame(this.batch, this.output);
      try {
        if (this.previousBatch != null) {
          this.previousBatch.add(new Delete("x".getBytes()));
          // Assert.fail throws AssertionError, which the IllegalStateException catch does not
          // swallow, so an open old collector fails the test.
          Assert.fail("Successfully added a tuple to batch collector of previous run! IllegalStateException excepted. ");
        }
      } catch (IllegalStateException e) {
        // this is good
      }
      try {
        if (this.previousOutput != null) {
          this.previousOutput.add(new TupleBuilder().create());
          Assert.fail("Successfully added an operation to output collector of previous run! IllegalStateException excepted. ");
        }
      } catch (IllegalStateException e) {
        // this is good
      }
    }

    public byte[] write() {
      // Pre-increment makes successive values "1", "2", "3". The same bytes are passed as both the
      // second and third Write arguments, and compute reads keyA using them as the Read's second
      // argument.
      byte[] value = Integer.toString(++counter).getBytes();
      this.batch.add(new Write(keyA, value, value));
      return value;
    }
  }

  public static class SourceWithCollection extends SourceFlowlet {

    private CollectionClientTester tester;

    @Override
    public void initialize() {
      super.initialize();
      this.tester = new CollectionClientTester(getFlowletContext());
    }

    public void generate(OutputCollector collector) {
      // Exactly ITERATIONS tuples, so that compute runs exactly that many times.
      if (CollectionClientTester.counter >= ITERATIONS) {
        return;
      }
      this.tester.setOutputCollector(collector);
      this.tester.verify();
      byte[] value = this.tester.write();

      collector.add(new Write(keyB, value, value));
      collector.add(new TupleBuilder().set("value", value).create());

      if (debug)
        System.out.println("Source sent '" + new String(value) + "'");
    }

    public void configure(StreamsConfigurator configurator) {
      // The "value" byte[] schema must match the compute flowlet's input schema, or the
      // connection's streams disagree.
      configurator.getDefaultTupleOutputStream().
          setSchema(new TupleSchemaBuilder().add("value", byte[].class).create());
    }
  }

  public static class ComputeWithCollection extends ComputeFlowlet {

    private CollectionClientTester tester;

    /**
     * Static and volatile because the test thread polls it while the compute flowlet increments
     * it.
     */
    static volatile int runs = 0;

    @Override
    public void initialize() {
      super.initialize();
      this.tester = new CollectionClientTester(getFlowletContext());
    }

    public void destroy() {
      Assert.assertTrue(ITERATIONS == runs);
    }

    public void process(Tuple tuple, TupleContext context, OutputCollector collector) {
      ++runs;
      this.tester.setOutputCollector(collector);
      this.tester.verify();
      byte[] expectedValue = tuple.get("value");
      Assert.assertNotNull(expectedValue);

      if (debug)
        System.out.println("Compute got '" + new String(expectedValue) + "'");
      // execute a read operation with the data fabric (not batched)
      OperationResult<Map<byte[], byte[]>> result1 = null, result2 = null;
      try {
        // These reads go straight to the data fabric, not through the batch. They pass only if the
        // source's writes for this tuple are already visible.
        result1 = getFlowletContext().getDataFabric().read(new Read(keyA, expectedValue));
        result2 = getFlowletContext().getDataFabric().read(new Read(keyB, expectedValue));
      } catch (OperationException e) {
        Assert.fail("Read received operation exception: " + e.getMessage());
      }
      Assert.assertFalse(result1.isEmpty());
      Assert.assertFalse(result2.isEmpty());
      // The result map is looked up by the value itself, matching how the source wrote it.
      Assert.assertArrayEquals(expectedValue, result1.getValue().get(expectedValue));
      Assert.assertArrayEquals(expectedValue, result2.getValue().get(expectedValue));
    }

    public void configure(StreamsConfigurator configurator) {
      configurator.getDefaultTupleInputStream().
          setSchema(new TupleSchemaBuilder().add("value", byte[].class).create());
    }
  }

  @Test(timeout = 20000)
  public void testFlowWithCollectionClient() throws Exception {

    Injector injector = Guice.createInjector(
        new DataFabricModules().getInMemoryModules()
    );

    OperationExecutor executor = injector.getInstance(OperationExecutor.class);
    CConfiguration config = CConfiguration.create();
    FlowTestHelper.TestFlowHandle handler = FlowTestHelper.startFlow(new TestFlow(), config, executor);
    Assert.assertTrue(handler.isSuccess());

    // Waits first for the source to write all values, then for compute to process all of them. The
    // 20-second timeout ends the test if either count stalls.
    while (CollectionClientTester.counter < ITERATIONS)
      Thread.sleep(50);
    while (ComputeWithCollection.runs < ITERATIONS)
      Thread.sleep(50);

    Assert.assertTrue(FlowTestHelper.stopFlow(handler));
  }
}
