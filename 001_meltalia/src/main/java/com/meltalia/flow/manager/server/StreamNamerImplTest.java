/*
 * Tests StreamNamerImpl, whose name() assigns a URI to each flowlet input and output stream of a
 * FlowDefinition and returns false when the wiring is rejected. Two tests parse a JSON flow of
 * source, compute and sink flowlets and check that both ends of each connection get the same URI.
 * The others start from a common FlowSpecifier, add inputs and connections, build the definition
 * through the Builder cast and check the boolean result and the URIs assigned. Those URIs are
 * shared by every reader of a stream; a stream declared with a URI keeps it, and the rest get
 * default URIs.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.impl.FlowStream;
import com.meltalia.flow.definition.impl.FlowletStream;
import com.meltalia.flow.definition.impl.Serde;
import com.meltalia.flow.definition.impl.SerdeFactory;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.manager.server.internal.StreamNamerImpl;

import java.io.StringReader;
import java.net.URI;

import org.junit.Assert;
import org.junit.Test;

public class StreamNamerImplTest {

  @Test
  public void testQualifyGood() throws Exception {
    String flowJSON =
      "{\"meta\":{\"name\":\"correct\",\"email\":\"flow.owner@mail.example\",\"namespace\":\"com.continuuity\"}," +
        "\"flowlets\":[" +
        "{\"name\":\"compute\",\"classname\":\"Simple.SimpleComputeFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}," +
        "{\"name\":\"sink\",\"classname\":\"Simple.SimpleSinkFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}," +
        "{\"name\":\"source\",\"classname\":\"Simple.SimpleSourceFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}" +
        "]," +
        "\"connections\":[" +
        "{\"from\":{\"flowlet\":\"source\",\"stream\":\"out\"},\"to\":{\"flowlet\":\"compute\",\"stream\":\"in\"}}," +
        "{\"from\":{\"flowlet\":\"compute\",\"stream\":\"out\"},\"to\":{\"flowlet\":\"sink\",\"stream\":\"in\"}}" +
        "]" +
        "}";

    // The serde reads from a Reader, so the JSON string is wrapped in a StringReader.
    Serde<FlowDefinition> flowDefinitionSerde = SerdeFactory.getJSONFlowSerde(false);
    FlowDefinition flowDefinition = flowDefinitionSerde.deserialize(new StringReader(new String(flowJSON)));

    // name() writes the stream URIs into flowDefinition itself; the checks below read them back
    // with getFlowletStreams(flowlet).get(port).getFirst().
    StreamNamer qualifier = new StreamNamerImpl();
    boolean status = qualifier.name(flowDefinition);
    Assert.assertTrue(status);

    // validate HOME : start with the sink node
    URI uriSinkIn = flowDefinition.getFlowletStreams("sink").get("in").getFirst();
    // go one edge up and get the output
    URI uriComputeOut = flowDefinition.getFlowletStreams("compute").get("out").getFirst();
    // all inputs, and outputs, shuld have same urls. validate if the in and out url is the same
    Assert.assertEquals(uriComputeOut, uriSinkIn);

    // go to the source node, and check that its output matches the compute input
    URI uriSourceOut = flowDefinition.getFlowletStreams("source").get("out").getFirst();
    URI uriComputeIn = flowDefinition.getFlowletStreams("compute").get("in").getFirst();
    Assert.assertEquals(uriSourceOut, uriComputeIn);
  }

  @Test
  public void testQualifySpaceInComputeName() throws Exception {
    // Same flow as testQualifyGood except the compute flowlet is named "comp ute", so a space in a
    // flowlet name must still give matching URIs.
    String flowJSON =
      "{\"meta\":{\"name\":\"correct\",\"email\":\"flow.owner@mail.example\",\"namespace\":\"com.continuuity\"}," +
        "\"flowlets\":[" +
        "{\"name\":\"comp ute\",\"classname\":\"Simple.SimpleComputeFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}," +
        "{\"name\":\"sink\",\"classname\":\"Simple.SimpleSinkFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}," +
        "{\"name\":\"source\",\"classname\":\"Simple.SimpleSourceFlowlet\",\"instances\":1,\"resource\":{\"cpu\":1,\"memory\":512,\"uplink\":1,\"downlink\":1}}" +
        "]," +
        "\"connections\":[" +
        "{\"from\":{\"flowlet\":\"source\",\"stream\":\"out\"},\"to\":{\"flowlet\":\"comp ute\",\"stream\":\"in\"}}," +
        "{\"from\":{\"flowlet\":\"comp ute\",\"stream\":\"out\"},\"to\":{\"flowlet\":\"sink\",\"stream\":\"in\"}}" +
        "]" +
        "}";

    Serde<FlowDefinition> flowDefinitionSerde = SerdeFactory.getJSONFlowSerde(false);
    FlowDefinition flowDefinition = flowDefinitionSerde.deserialize(new StringReader(new String(flowJSON)));

    StreamNamer qualifier = new StreamNamerImpl();
    boolean status = qualifier.name(flowDefinition);
    Assert.assertTrue(status);

    // validate HOME : start with the sink node
    URI uriSinkIn = flowDefinition.getFlowletStreams("sink").get("in").getFirst();
    // go one edge up and get the output
    URI uriComputeOut = flowDefinition.getFlowletStreams("comp ute").get("out").getFirst();
    // all inputs, and outputs, shuld have same urls. validate if the in and out url is the same
    Assert.assertEquals(uriComputeOut, uriSinkIn);

    // go to the source node, and check that its output matches the compute input
    URI uriSourceOut = flowDefinition.getFlowletStreams("source").get("out").getFirst();
    URI uriComputeIn = flowDefinition.getFlowletStreams("comp ute").get("in").getFirst();
    Assert.assertEquals(uriSourceOut, uriComputeIn);
  }

  private FlowSpecifier startSpecifier() {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.application("test");
    specifier.email("flow.owner@mail.example");
    specifier.stream("in1");
    specifier.stream("in2", "stream://global/input2");
    specifier.flowlet("src1", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("src2", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("comp1", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("comp2", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("comp3", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink1", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.flowlet("sink2", Flowlets.SimpleSinkFlowlet.class, 1);

    return specifier;
  }

  @Test
  public void testNoConnections() throws Exception {
    // build() must throw when no connections exist; the empty catch accepts any Exception, while
    // Assert.fail's AssertionError is an Error and still escapes.
    FlowSpecifier specifier = startSpecifier();
    try {
      FlowDefinition flowDefinition = ((Builder<FlowDefinition>) specifier).build();
      Assert.fail("Builder should have thrown an exception for no connections");
    } catch (Exception e) {}
  }

  @Test
  public void testOneConnection() throws Exception {
    FlowSpecifier specifier = startSpecifier();
    // The two-name form joins src1's "out" port to comp1's "in" port, and this alone is enough for
    // naming to succeed.
    specifier.connection("src1", "comp1");
    FlowDefinition flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertTrue(new StreamNamerImpl().name(flowDefinition));
  }

  @Test
  public void testConnectSourceToSource() throws Exception {
    FlowSpecifier specifier = startSpecifier();
    // build() accepts this, but name() returns false when src1 is wired into src2, another
    // SimpleSourceFlowlet.
    specifier.connection("src1", "src2");
    FlowDefinition flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertFalse(new StreamNamerImpl().name(flowDefinition));
  }

  @Test
  public void testConnectUnknownFlowlet() throws Exception {
    FlowSpecifier specifier = startSpecifier();
    // Unknown flowlet names pass build() and are caught only by name(): "stink1" as the target
    // here, and "sorc1" as the source below.
    specifier.connection("src1", "stink1");
    FlowDefinition flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertFalse(new StreamNamerImpl().name(flowDefinition));

    specifier = startSpecifier();
    specifier.connection("sorc1", "sink1");
    flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertFalse(new StreamNamerImpl().name(flowDefinition));
  }

  @Test
  public void testDuplicateConnect() throws Exception {
    // comp1.in is already connected from src1
    FlowSpecifier specifier = startSpecifier();
    // An input port may have only one writer: two connections into comp1.in fail, and so does an
    // external input plus a connection on that same port.
    specifier.connection("src1", "comp1");
    specifier.connection("src2", "comp1");
    FlowDefinition flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertFalse(new StreamNamerImpl().name(flowDefinition));

    // there is already an external stream input to comp1
    specifier = startSpecifier();
    specifier.input("comp1");
    specifier.connection("src2", "comp1");
    flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertFalse(new StreamNamerImpl().name(flowDefinition));

    // connections into different input streams should work
    specifier = startSpecifier();
    specifier.connection("src1", "comp1");
    // The four-argument form names both ports, so src2 writes comp1.in2 while src1 writes
    // comp1.in, and the two do not collide.
    specifier.connection("src2", "out", "comp1", "in2");
    flowDefinition = ((Builder<FlowDefinition>) specifier).build();
    Assert.assertTrue(new StreamNamerImpl().name(flowDefinition));
  }

  @Test
  public void testInputIsOutput() throws Exception {
    // comp1.events is input and output
    FlowSpecifier spec = startSpecifier();
    // comp1.events is fed by flow stream in2 and is also the source of a connection, so one port
    // would be both input and output, and naming returns false.
    spec.input("in2", "comp1", "events");
    spec.connection("comp1", "events", "comp2", "events");
    FlowDefinition def = ((Builder<FlowDefinition>) spec).build();
    Assert.assertFalse(new StreamNamerImpl().name(def));

    // comp2.events giving input to comp3 is both input and output
    spec = startSpecifier();
    // Here the clash comes from connections alone: comp2.events writes to comp3 and also reads
    // from comp1.
    spec.connection("comp2", "events", "comp3", "in");
    spec.connection("comp1", "events", "comp2", "events");
    def = ((Builder<FlowDefinition>) spec).build();
    Assert.assertFalse(new StreamNamerImpl().name(def));
  }

  @Test
  public void testConnectMultiReaderFromStream() throws Exception {
    // create a stream with readers connected to two different flowlets
    FlowSpecifier spec = startSpecifier();
    // Two flowlets may read one flow stream; the two-argument input binds in2 to each flowlet's
    // "in" port, and both keep the URI set in startSpecifier.
    spec.input("in2", "comp1");
    spec.input("in2", "comp2");
    FlowDefinition def = ((Builder<FlowDefinition>) spec).build();
    Assert.assertTrue(new StreamNamerImpl().name(def));
    Assert.assertEquals("stream://global/input2",
                        def.getFlowletStreams("comp1").get("in").getFirst().toString());
    // Compares the whole "in" entries, not just the URI from getFirst().
    Assert.assertEquals(def.getFlowletStreams("comp1").get("in"),
                        def.getFlowletStreams("comp2").get("in"));

    // verify that a stream can have two readers connected from a stream output
    spec = startSpecifier();
    // One output may feed two sinks: comp1.out gets the flowlet default URI built from "test",
    // "comp1" and "out", and both sinks read that same URI.
    spec.connection("comp1", "sink1");
    spec.connection("comp1", "sink2");
    def = ((Builder<FlowDefinition>) spec).build();
    Assert.assertTrue(new StreamNamerImpl().name(def));
    Assert.assertEquals(FlowletStream.defaultURI("test", "comp1", "out"),
                        def.getFlowletStreams("sink1").get("in").getFirst());
    Assert.assertEquals(def.getFlowletStreams("comp1").get("out").getFirst(),
                        def.getFlowletStreams("sink2").get("in").getFirst());
    Assert.assertEquals(def.getFlowletStreams("sink1").get("in"),
                        def.getFlowletStreams("sink2").get("in"));
  }

  @Test
  public void testStreamURICorrectness() throws Exception {
    // a simple valid connectivity
    FlowSpecifier spec = startSpecifier();
    // default input
    spec.input("comp1");
    // named input
    spec.input("in1", "comp2");
    // input with different port
    spec.input("in2", "comp3", "raw");

    // default output
    spec.connection("comp1", "sink1");
    // new name, differnt processor
    spec.connection("comp1", "evts", "comp2", "vents");

    FlowDefinition def = ((Builder<FlowDefinition>) spec).build();
    Assert.assertTrue(new StreamNamerImpl().name(def));

    // default input should be us the default inputURI
    // comp1.in --> <default>
    Assert.assertEquals(FlowStream.defaultInputURI("test"),
                        def.getFlowletStreams("comp1").get("in").getFirst());
    // comp2.in --> in1
    Assert.assertEquals(FlowStream.defaultURI("test", "in1"),
                        def.getFlowletStreams("comp2").get("in").getFirst());
    // comp3.raw --> in2
    Assert.assertEquals("stream://global/input2",
                        def.getFlowletStreams("comp3").get("raw").getFirst().toString());

    // output stream
    // comp1.out --> comp1:out
    Assert.assertEquals(FlowletStream.defaultURI("test", "comp1", "out"),
                        def.getFlowletStreams("comp1").get("out").getFirst());
    // comp1.out --> sink1.in
    Assert.assertEquals(def.getFlowletStreams("comp1").get("out").getFirst(),
                        def.getFlowletStreams("sink1").get("in").getFirst());

    // comp1.evts --> comp1:evts
    Assert.assertEquals(FlowletStream.defaultURI("test", "comp1", "evts"),
                        def.getFlowletStreams("comp1").get("evts").getFirst());
    // comp1.evts --> comp2.vents
    Assert.assertEquals(def.getFlowletStreams("comp1").get("evts").getFirst(),
                        def.getFlowletStreams("comp2").get("vents").getFirst());
  }
}
