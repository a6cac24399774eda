/*
 * Runs two flows on a shared in-memory data fabric. Each flow passes key/value tuples through a
 * writing flowlet and then a reading flowlet. The writer turns every tuple into a Write through
 * its output collector and forwards the tuple. The reader then reads the key directly and asserts
 * that it holds the tuple's value. In the first flow a source flowlet generates the tuples. In the
 * second, the test enqueues serialized events on the flow's default input queue, and a compute
 * flowlet converts each event's "key" header and body into the same schema. The test thread polls
 * static counters that the flowlets update until all NUM_TUPLES_TO_GENERATE tuples are accounted
 * for, then stops the flow.
 */
package com.meltalia.flow.runner;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.Write;
import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.FailureHandlingPolicy;
import com.meltalia.api.flow.flowlet.FailureReason;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FlowTestHelper;
import com.meltalia.flow.definition.impl.FlowStream;
import com.meltalia.flow.flowlet.internal.TupleSerializer;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowWithDataFabricIntegrationTest {

  private static final Logger LOG = LoggerFactory.getLogger(FlowWithDataFabricIntegrationTest.class);

  /**
   * Used as the source's emit limit, the number of events the stream test enqueues, and the target
   * of every polling loop.
   */
  private static final int NUM_TUPLES_TO_GENERATE = 10;

  /**
   * Built once per class, so both tests share one executor and the same in-memory data.
   */
  private static final Injector injector = Guice.createInjector(new DataFabricModules().getInMemoryModules());

  private static final OperationExecutor executor =
      injector.getInstance(OperationExecutor.class);

  private static final CConfiguration conf = new CConfiguration();

  /**
   * Tests a Flow with one Flowlet that generates Write operations and emits
   * Tuples and a second Flowlet down the line that receives those Tuples and
   * verifies that they are available in the data fabric using reads.
   */
  @Test(timeout=10000)
  public void testFlowThatEmitsWritesInOneFlowletThenInlineReadsInTheNext()
      throws Exception {

    Flow myFlow = new GenerateWriteReadFlow();
    FlowTestHelper.TestFlowHandle flowHandle =
        FlowTestHelper.startFlow(myFlow, conf, executor);
    Assert.assertTrue(flowHandle.isSuccess());
    // The generator count can finish before the tuples have been read back, so the second loop
    // waits for the reader's verified count.
    while(GeneratingFlowlet.numTuplesGenerated < NUM_TUPLES_TO_GENERATE) {
      Thread.sleep(10);
    }
    while(ReadingFlowlet.numTuplesVerified < NUM_TUPLES_TO_GENERATE) {
      Thread.sleep(10);
    }
    Assert.assertTrue(FlowTestHelper.stopFlow(flowHandle));
  }

  /**
   * Tests a Flow that receives events from a stream input, writes them to the
   * data fabric and then reads them back.
   */
  @Test(timeout=10000)
  public void testFlowThatHasAStreamInputAndWritesThenReads()
      throws Exception {

    Flow myFlow = new StreamWriteReadFlow();
    FlowTestHelper.TestFlowHandle flowHandle =
        FlowTestHelper.startFlow(myFlow, conf, executor);
    Assert.assertTrue(flowHandle.isSuccess());

    // The queue name comes from the default input URI for "StreamWriteReadFlow". That name must
    // match specifier.name, and the flow must declare streamingSource as input, for the enqueued
    // events to reach that flowlet.
    byte [] queueName =
        Bytes.toBytes(FlowStream.defaultInputURI("StreamWriteReadFlow").toString());
    // One headers map is reused across iterations. Each tuple is serialized before the next put
    // changes "key".
    Map<String,String> headers = new HashMap<String, String>();
    TupleSerializer serializer = new TupleSerializer(false);
    for (int i=0; i<NUM_TUPLES_TO_GENERATE; i++) {
      headers.put("key", "key#" + i);
      // Builds an event with "headers" and "body" fields, matching what StreamingFlowlet reads.
      // For example, i=3 yields key "key#3" and body "value#3".
      Tuple tuple = new TupleBuilder().
          set("headers", headers).set("body", Bytes.toBytes("value#" + i)).
          create();
      // Enqueues straight through the executor, so the test feeds the flow's input queue without
      // any other producer.
      executor.execute(OperationContext.DEFAULT, new QueueEnqueue(queueName, serializer.serialize(tuple)));
    }

    while(StreamingFlowlet.numTuplesStreamed < NUM_TUPLES_TO_GENERATE) {
      Thread.sleep(10);
    }
    while(ReadingFlowlet.numTuplesVerified < NUM_TUPLES_TO_GENERATE) {
      Thread.sleep(10);
    }
    Assert.assertTrue(FlowTestHelper.stopFlow(flowHandle));
  }

  public static class MyConstants {
    /**
     * Shared by every named stream in both flows so connected outputs and inputs agree on the
     * byte[] "key" and "value" fields.
     */
    static TupleSchema mySchema =
        new TupleSchemaBuilder().
            add("key", byte[].class).
            add("value", byte[].class).
            create();
  }

  public static class StreamWriteReadFlow implements Flow {
    @Override
    public void configure(FlowSpecifier specifier) {
      specifier.name("StreamWriteReadFlow");
      specifier.email("dev@company.example");
      specifier.application("flow-unit-tests");

      specifier.flowlet("streamingSource", StreamingFlowlet.class, 1);
      specifier.flowlet("writingCompute", WritingFlowlet.class, 1);
      specifier.flowlet("readingCompute", ReadingFlowlet.class, 1);

      // Marks streamingSource as the flowlet that consumes the flow's default input queue, which
      // the test fills.
      specifier.input("streamingSource");
      specifier.connection("streamingSource", "myOutputStream",
          "writingCompute", "myInputStream");
      specifier.connection("writingCompute", "myOutputStream",
          "readingCompute", "myInputStream");
    }
  }

  public static class GenerateWriteReadFlow implements Flow {
    @Override
    public void configure(FlowSpecifier specifier) {
      specifier.name("GenerateWriteReadFlow");
      specifier.email("dev@company.example");
      specifier.application("flow-unit-tests");

      specifier.flowlet("generatingSource", GeneratingFlowlet.class, 1);
      specifier.flowlet("writingCompute", WritingFlowlet.class, 1);
      specifier.flowlet("readingCompute", ReadingFlowlet.class, 1);

      specifier.connection("generatingSource", "myOutputStream",
          "writingCompute", "myInputStream");
      specifier.connection("writingCompute", "myOutputStream",
          "readingCompute", "myInputStream");
    }
  }

  public static class GeneratingFlowlet extends SourceFlowlet {
    String outputStream = "myOutputStream";
    /**
     * Static, so the test thread can poll it. It counts tuples handed to the collector.
     */
    public static int numTuplesGenerated = 0;
    @Override
    public void initialize() {}

    public void configure(StreamsConfigurator configurator) {
      configurator.addTupleOutputStream("myOutputStream").
          setSchema(MyConstants.mySchema);
    }

    public void destroy() {}

    public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context,
        FailureReason reason) {
      LOG.info("Received an onFailure (sending retry) : " + reason);
      // Every flowlet in this file answers a failure with RETRY instead of dropping the tuple.
      return FailureHandlingPolicy.RETRY;
    }

    public void onSuccess(Tuple tuple, TupleContext context) {
      LOG.info("Received an onSuccess : " + tuple);
    }

    /**
     * Emits one tuple per call until the limit is reached. The third call, for instance, emits
     * "key2"/"value2". After the limit, each call sleeps a second instead of returning at once.
     */
    public void generate(OutputCollector collector) {
      if (numTuplesGenerated < NUM_TUPLES_TO_GENERATE) {
        // Send a sequence of key/value tuples
        Tuple tuple = new TupleBuilder().
            set("key", Bytes.toBytes("key" + numTuplesGenerated)).
            set("value", Bytes.toBytes("value" + numTuplesGenerated)).
            create();
        collector.add(outputStream, tuple);
        numTuplesGenerated++;
        LOG.info("Tuple generated.");
      } else {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // generate cannot throw checked exceptions, so an interrupt during the sleep is rethrown
          // unchecked.
          throw new RuntimeException(e);
        }
      }
    }
  }

  public static class StreamingFlowlet extends ComputeFlowlet {
    String outputStream = "myOutputStream";
    public static int numTuplesStreamed = 0;
    @Override
    public void initialize() {}

    public void configure(StreamsConfigurator configurator) {
      configurator.addTupleOutputStream("myOutputStream").
          setSchema(MyConstants.mySchema);
      // The default input stream takes the event schema carrying "headers" and "body". The named
      // output uses mySchema for the writer.
      configurator.getDefaultTupleInputStream().
          setSchema(TupleSchema.EVENT_SCHEMA);
    }

    public void destroy() {}

    public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context,
        FailureReason reason) {
      LOG.info("Received an onFailure (sending retry) : " + reason);
      return FailureHandlingPolicy.RETRY;
    }

    public void onSuccess(Tuple tuple, TupleContext context) {
      LOG.info("Received an onSuccess : " + tuple);
    }

    public void process(Tuple tuple, TupleContext context,
        OutputCollector collector) {
      System.err.println("\n\n\nPROCESS 1\n\n\n");
      @SuppressWarnings("unchecked")
      Map<String,String> headers =
          (Map<String,String>)tuple.get("headers");
      // The "key" header string becomes the data key, and the event body becomes the value.
      byte [] key = Bytes.toBytes(headers.get("key"));
      System.err.println("\n\n\nPROCESS 2\n\n\n");
      byte [] value = tuple.get("body");
      System.err.println("\n\n\nPROCESS 3\n\n\n");
      LOG.info("\n\nkey=" + Bytes.toString(key) + ", " +
          "value=" + Bytes.toString(value));
      System.err.println("\n\nkey=" + Bytes.toString(key) + ", " +
          "value=" + Bytes.toString(value));
      // Repackages the event into the key/value schema so writingCompute receives the same shape
      // as from the generating source.
      Tuple outTuple = new TupleBuilder().
          set("key", key).
          set("value", value).
          create();
      collector.add(outputStream, outTuple);
      numTuplesStreamed++;
    }
  }

  public static class WritingFlowlet extends ComputeFlowlet {
    String outputStream = "myOutputStream";
    @Override
    public void initialize() {
      LOG.info("Initialize my flowlet!");
    }

    public void configure(StreamsConfigurator configurator) {
      configurator.addTupleInputStream("myInputStream").
          setSchema(MyConstants.mySchema);
      configurator.addTupleOutputStream("myOutputStream").
          setSchema(MyConstants.mySchema);
    }

    public void destroy() {
      LOG.info("Destroying flowlet");
    }

    public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context,
        FailureReason reason) {
      LOG.info("Received an onFailure (sending retry) : " + reason);
      return FailureHandlingPolicy.RETRY;
    }

    public void onSuccess(Tuple tuple, TupleContext context) {
      LOG.info("Received an onSuccess : " + tuple);
    }

    public void process(Tuple tuple, TupleContext context,
        OutputCollector collector) {
      // Generate a write operation with this data
      byte [] key = tuple.get("key");
      byte [] value = tuple.get("value");
      // The Write goes through the collector rather than a direct call. The forwarded tuple then
      // reaches readingCompute, whose read relies on this write being visible.
      collector.add(new Write(key, value));
      // Emit an event on the output stream
      collector.add(outputStream, tuple);
    }
  }

  public static class ReadingFlowlet extends ComputeFlowlet {
    /**
     * Volatile because the test thread polls it while the flowlet increments it.
     */
    public static volatile int numTuplesVerified;
    @Override
    public void initialize() {
      // Reset on initialize so each started flow counts from zero, since both tests share this
      // static field.
      numTuplesVerified = 0;
    }

    public void configure(StreamsConfigurator configurator) {
      configurator.addTupleInputStream("myInputStream").setSchema(MyConstants.mySchema);
    }

    public void destroy() {}

    public FailureHandlingPolicy onFailure(Tuple tuple, TupleContext context,
        FailureReason reason) {
      LOG.info("Received an onFailure (sending retry) : " + reason);
      return FailureHandlingPolicy.RETRY;
    }

    public void onSuccess(Tuple tuple, TupleContext context) {
      LOG.info("Received an onSuccess : " + tuple);
    }

    public void process(Tuple tuple, TupleContext context,
        OutputCollector collector) {
      // Perform a read operation with this data in the data fabric
      byte [] key = tuple.get("key");
      byte [] value = tuple.get("value");
      // Reads the key directly from the data fabric and expects exactly the bytes the writer
      // stored.
      ReadKey read = new ReadKey(key);
      try {
        OperationResult<byte[]> readValue =
            this.getFlowletContext().getDataFabric().read(read);
        Assert.assertFalse(readValue.isEmpty());
        Assert.assertTrue("For key (" + Bytes.toString(key) + ") " +
            "expected value (" + Bytes.toString(value) + ") " +
            "but read value (" + Bytes.toString(readValue.getValue()) + ")",
            Bytes.equals(value, readValue.getValue()));
        // Counted only after both assertions pass, so the test's wait completes only once every
        // tuple has been read back correctly.
        numTuplesVerified++;
      } catch (OperationException e) {
        // A failed read becomes a test failure carrying the operation's status message.
        Assert.fail("Exception from execute(read): " + e.getStatusMessage());
      }
    }
  }
}
