/*
 * Tests that flow definitions built through the specifier API are accepted or rejected as
 * expected. Each test configures a FlowSpecifier from SpecifierFactory with a name, email,
 * application, flowlets from Flowlets, optional streams and connections, then casts it to a
 * Builder and calls build once all configuration calls are done. The resulting FlowDefinition goes
 * to a new FlowResourceValidator, whose result pair carries a success flag first and a message
 * second; the message is "OK" on success. Tests that leave out a required field expect build
 * itself to throw BuilderException, before any validation happens.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.impl.SerdeException;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.manager.server.internal.FlowResourceValidator;

import org.junit.Assert;
import org.junit.Test;

public class FlowValidatorImplTest {

  @Test
  public void testCorrectFlowDefinition() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    // The specifier from the factory is expected to also implement Builder<FlowDefinition>. If it
    // does not, this unchecked cast throws ClassCastException, and the same cast recurs in every
    // test.
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    // Null is passed as the second argument in every test here. Success requires both a true flag
    // and the exact message "OK", so a true flag with any other message fails the test.
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertTrue(validationStatus.getFirst());
    Assert.assertTrue("OK".equals(validationStatus.getSecond()));
  }

  @Test
  public void testCorrectFlowDefinitionWithStream() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    // Declaring "clicks" with stream() and routing it with input() to SimpleStreamFlowlet, whose
    // input schema is TupleSchema.EVENT_SCHEMA, makes this the stream-fed version of the valid
    // source, compute, sink chain.
    specifier.stream("clicks");
    specifier.flowlet("source", Flowlets.SimpleStreamFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.input("clicks", "source");
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertTrue(validationStatus.getFirst());
    Assert.assertTrue("OK".equals(validationStatus.getSecond()));
  }

  @Test
  public void testWrongInterconnects() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    // Source emits only A and B, while the sink's input schema also lists D, so this direct edge
    // joins mismatched schemas. Validation must then return a false flag and a message other than
    // "OK".
    specifier.connection("source", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
    Assert.assertFalse("OK".equals(validationStatus.getSecond()));
  }

  @Test
  public void testWrongInterconnectsWithStream() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.stream("clicks");
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    // The stream feeds the sink, whose input schema is A, B and D rather than the event schema,
    // and nothing feeds compute's input. Validation is expected to fail.
    specifier.input("clicks", "sink");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
    Assert.assertFalse("OK".equals(validationStatus.getSecond()));
  }


  @Test
  public void testConnectsUndeclaredStream() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", Flowlets.SimpleStreamFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    // No stream() call declares "clicks" before input() names it. This test still expects build to
    // succeed and validation to return true and "OK" for this configuration.
    specifier.input("clicks", "source");
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertTrue(validationStatus.getFirst());
    Assert.assertTrue("OK".equals(validationStatus.getSecond()));
  }

  /**
   * Name is never set, so build must throw BuilderException. The lines after build run only if it
   * does not throw, and in that case the test fails because the expected exception never came.
   */
  @Test( expected = BuilderException.class)
  public void testNoFlowName() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
    Assert.assertFalse("OK".equals(validationStatus.getSecond()));
  }

  /**
   * Same setup as the previous test, except that application() is omitted instead of name().
   */
  @Test( expected = BuilderException.class)
  public void testNoFlowNamespace() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.email("me@company.example");
    specifier.name("test");
    specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
    Assert.assertFalse("OK".equals(validationStatus.getSecond()));
  }

  /**
   * Here email() is omitted, so build is again expected to throw before validation is reached.
   */
  @Test( expected = BuilderException.class)
  public void testNoFlowEmail() throws Exception {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.application("personalization");
    specifier.name("test");
    specifier.flowlet("source", Flowlets.SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", Flowlets.SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", Flowlets.SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
    Assert.assertFalse("OK".equals(validationStatus.getSecond()));
  }

  /**
   * A single stream flowlet fed by an input with no matching stream() call is validated twice on
   * the same definition, once as built and once after changing its streams.
   */
  @Test
  public void testFlowWithUndeclaredStream() throws SerdeException, BuilderException {
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", Flowlets.SimpleStreamFlowlet.class, 1);
    specifier.input("clicks", "source");
    Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
    FlowDefinition definition = flowDefinitionBuilder.build();

    FlowResourceValidator validator = new FlowResourceValidator();
    ImmutablePair<Boolean, String> validationStatus = validator.validate(definition, null);
    Assert.assertTrue(validationStatus.getFirst());
    Assert.assertTrue("OK".equals(validationStatus.getSecond()));
    // Emptying the collection returned by getFlowStreams changes what the second validate call
    // sees, and the flag must then turn false. The message is not checked this time.
    definition.getFlowStreams().clear();
    validationStatus = validator.validate(definition, null);
    Assert.assertFalse(validationStatus.getFirst());
  }
}
