/*
 * Exercises the flow specifier from SpecifierFactory, which also acts as a Builder of
 * FlowDefinition: each test fills in some fields, casts the specifier to Builder and calls build.
 * The first three tests add the required pieces one stage at a time (nothing, then metadata only,
 * then flowlets without connections) and each expects BuilderException. The last two supply a
 * complete three-flowlet chain: one checks the built definition, the other round-trips it through
 * the JSON serde.
 */
package com.meltalia.flow.definition;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.impl.Serde;
import com.meltalia.flow.definition.impl.SerdeFactory;
import com.meltalia.flow.definition.impl.SpecifierFactory;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

public class FlowDefinitionTest {

  @Test(expected = BuilderException.class)
  public void testMandatoryFields() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();

    // The raw cast works only because the factory's specifier also implements Builder; if it did
    // not, a ClassCastException would be thrown instead of BuilderException and this
    // expected-exception test would fail.
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder) specifier;
    // With no field set, build is expected to throw, so the result is never used.
    FlowDefinition flowDefinition = flowDefinitionBuilder.build();
  }

  @Test(expected = BuilderException.class)
  public void testNoFlowletsInFlowException() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.email("me@company.example");
    specifier.application("personalization");

    Builder<FlowDefinition> flowDefinitionBuilder = (Builder) specifier;
    // Name, email and application alone are not enough: build is expected to reject a flow that
    // has no flowlets.
    FlowDefinition flowDefinition = flowDefinitionBuilder.build();
  }

  @Test(expected = BuilderException.class)
  public void testNoConnectionInFlowException() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("A1", Flowlet.class, 1);
    specifier.flowlet("A2", Flowlet.class, 1);
    specifier.flowlet("A3", Flowlet.class, 2);

    Builder<FlowDefinition> flowDefinitionBuilder = (Builder) specifier;
    // Three flowlets with no connections between them are expected to be rejected as well.
    FlowDefinition flowDefinition = flowDefinitionBuilder.build();
  }

  @Test
  public void testBasicWorkingFlowDefinition() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("A1", Flowlet.class, 1);
    specifier.flowlet("A2", Flowlet.class, 1);
    specifier.flowlet("A3", Flowlet.class, 2);
    // These two calls link A1 to A2 and A2 to A3 into a single chain, which is the only difference
    // from the failing setup in the previous test.
    specifier.connection("A1", "A2");
    specifier.connection("A2", "A3");

    Builder<FlowDefinition> flowDefinitionBuilder = (Builder) specifier;
    FlowDefinition flowDefinition = flowDefinitionBuilder.build();

    Assert.assertTrue("test".equals(flowDefinition.getMeta().getName()));
    Assert.assertTrue("me@company.example".equals(flowDefinition.getMeta().getEmail()));
    Assert.assertTrue("personalization".equals(flowDefinition.getMeta().getApp()));
    // The expected sizes follow from the calls above: two connection calls give 2, three flowlet
    // calls give 3.
    Assert.assertTrue(flowDefinition.getConnections().size() == 2);
    Assert.assertTrue(flowDefinition.getFlowlets().size() == 3);
  }

  @Test
  public void testFlowSerDe() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("A1", Flowlet.class, 1);
    specifier.flowlet("A2", Flowlet.class, 1);
    specifier.flowlet("A3", Flowlet.class, 2);
    specifier.connection("A1", "A2");
    specifier.connection("A2", "A3");

    Builder<FlowDefinition> flowDefinitionBuilder = (Builder) specifier;
    FlowDefinition flowDefinition = flowDefinitionBuilder.build();

    Serde<FlowDefinition> fdSerde = SerdeFactory.getJSONFlowSerde(false);
    StringWriter writer = new StringWriter();
    fdSerde.serialize(writer, flowDefinition);

    // Only non-null is asserted for the text and for the object read back, so the round trip is
    // not compared field by field.
    String defJson = writer.getBuffer().toString();
    Assert.assertNotNull(defJson);

    FlowDefinition deserializedDef = fdSerde.deserialize(new StringReader(defJson));
    Assert.assertNotNull(deserializedDef);
  }

}
