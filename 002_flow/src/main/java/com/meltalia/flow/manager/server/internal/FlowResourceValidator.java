/*
 * Validates a flow in two stages. The class-based validate instantiates the flow and lets it fill
 * a specifier from SpecifierFactory. It then builds the definition and passes it to the
 * definition-based validate. That overload instantiates each flowlet class and runs its configure
 * against a fresh StreamsConfiguratorImpl to learn its stream descriptors. It then walks every
 * connection, resolving both endpoints to schemas, and fails on the first unknown flowlet, missing
 * stream, undeclared flow stream or schema mismatch. Results are outcome/message pairs; exceptions
 * are thrown only when the flow class cannot be instantiated, accessed or built, or when its
 * configure throws.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.flow.definition.api.ConnectionDefinition;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowStreamDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.FlowletStreamDefinition;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.flowlet.internal.StreamsConfiguratorImpl;
import com.meltalia.flow.manager.server.ResourceValidator;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a FlowDefinition from a Flow class and checks that every connection joins streams of
 * equal schema; a flow stream carries events and must be declared by the flow.
 */
public class FlowResourceValidator implements ResourceValidator<Flow, FlowDefinition> {
  private static final Logger LOG = LoggerFactory.getLogger(FlowResourceValidator.class);

  @Override
  public ImmutablePair<Boolean, String> validate(final FlowDefinition definition, JarClassLoader classLoader) {
    // Configure every flowlet to learn the schemas of its streams.
    Map<String, StreamsConfiguratorImpl> configurators = Maps.newHashMap();
    // Every flowlet is configured before any connection is checked, because connections look up
    // both ends in this map, keyed by flowlet name.
    for(FlowletDefinition flowlet : definition.getFlowlets()) {
      try {
        Class<?> clazz = flowlet.getClazz();
        // A class already attached to the definition is used as is. Otherwise the name is loaded
        // through the jar's class loader, or through Class.forName when none is given.
        if(clazz == null) {
          clazz = classLoader == null ? Class.forName(flowlet.getClassName())
                                      : classLoader.loadClass(flowlet.getClassName());
        }
        // newInstance needs an accessible no-arg constructor. A missing class, a failed cast to
        // Flowlet or a throwing configure all land in the catch and fail validation with the
        // flowlet's name.
        StreamsConfiguratorImpl configurator = new StreamsConfiguratorImpl();
        ((Flowlet) clazz.newInstance()).configure(configurator);
        configurators.put(flowlet.getName(), configurator);
      } catch (Exception e) {
        return failure("Unable to configure flowlet %s. Reason : %s", flowlet.getName(), e.getMessage());
      }
    }

    // Names of the streams the flow declares, consulted only when a connection reads from a flow
    // stream.
    Set<String> streams = Sets.newHashSet();
    for(FlowStreamDefinition stream : definition.getFlowStreams()) {
      streams.add(stream.getName());
    }

    for(ConnectionDefinition connection : definition.getConnections()) {
      FlowletStreamDefinition from = connection.getFrom();
      FlowletStreamDefinition to = connection.getTo();
      // The destination is resolved first, so a connection into an unknown flowlet fails before
      // its source is looked at.
      StreamsConfiguratorImpl destination = configurators.get(to.getFlowlet());
      if(destination == null) {
        return failure("Connection into unknown flowlet %s.", to.getFlowlet());
      }
      // "in" selects the flowlet's default input, and any other name is looked up among its named
      // inputs. For example, a target of (counter, "in") uses counter's default input descriptor.
      TupleInputStreamDescriptor input = "in".equals(to.getStream()) ? destination.getDefaultInputStream()
                                                                     : destination.getInputStreams().get(to.getStream());
      if(input == null) {
        return failure("Flowlet %s has no input stream %s.", to.getFlowlet(), to.getStream());
      }

      TupleSchema schema;
      // A flow stream has no producing flowlet, so its schema is fixed to EVENT_SCHEMA, and an
      // input fed from it must declare that schema.
      if(from.isFlowStream()) {
        if(!streams.contains(from.getStream())) {
          return failure("Stream %s is not declared by the flow.", from.getStream());
        }
        schema = TupleSchema.EVENT_SCHEMA;
      } else {
        StreamsConfiguratorImpl source = configurators.get(from.getFlowlet());
        if(source == null) {
          return failure("Connection from unknown flowlet %s.", from.getFlowlet());
        }
        // Likewise, "out" selects the default output and any other name a named output.
        TupleOutputStreamDescriptor output = "out".equals(from.getStream()) ? source.getDefaultOutputStream()
                                                                            : source.getOutputStreams().get(from.getStream());
        if(output == null) {
          return failure("Flowlet %s has no output stream %s.", from.getFlowlet(), from.getStream());
        }
        schema = output.getSchema();
      }

      // Objects.equal is null-safe: two null schemas count as equal, while null against a non-null
      // schema fails.
      if(!Objects.equal(schema, input.getSchema())) {
        // For a flow-stream source the message says "stream" where a flowlet name would go.
        return failure("Schema of %s.%s does not match the schema of %s.%s.",
                       from.isFlowStream() ? "stream" : from.getFlowlet(), from.getStream(), to.getFlowlet(), to.getStream());
      }
    }
    // Reached only after every flowlet configured and every connection matched; a definition with
    // no connections passes this way too.
    return new ImmutablePair<Boolean, String>(true, "OK");
  }

  /**
   * Builds a false result with a formatted message. For example, failure("Flowlet %s has no input
   * stream %s.", "a", "x") gives (false, "Flowlet a has no input stream x.").
   */
  private static ImmutablePair<Boolean, String> failure(String format, Object... args) {
    return new ImmutablePair<Boolean, String>(false, String.format(format, args));
  }

  @Override
  public ImmutablePair<FlowDefinition, String> validate(final Class<? extends Flow> clz,
                                                        final JarClassLoader classLoader, String jarName) {
    try {
      LOG.trace("Constructing flow definition for class '{}'", clz.getName());
      // Needs an accessible no-arg constructor on the flow class; the two reflective failures are
      // turned into ValidatorException below.
      Flow flow = clz.newInstance();
      FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
      flow.configure(specifier);
      // The cast relies on the SpecifierFactory specifier also being a Builder<FlowDefinition>;
      // build may throw BuilderException, handled below.
      @SuppressWarnings("unchecked")
      Builder<FlowDefinition> flowDefinitionBuilder = (Builder<FlowDefinition>) specifier;
      FlowDefinition definition = flowDefinitionBuilder.build();

      LOG.trace("Validating flow defined by class '{}'", clz.getName());
      // The definition is returned even when validation fails. The second element is null on
      // success and the failure message otherwise, so callers must check the message, not the
      // definition.
      ImmutablePair<Boolean, String> validation = validate(definition, classLoader);
      return new ImmutablePair<FlowDefinition, String>(definition,
                                                       validation.getFirst() ? null : validation.getSecond());
    } catch (InstantiationException e) {
      // Each of the three caught failures is logged at debug with its stack trace and rethrown as
      // ValidatorException naming the jar. Unchecked exceptions from the flow's configure are not
      // caught here and pass through unchanged.
      LOG.debug("Unable to instantiate class read from manifest in jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to instantiate class read from manifest in jar %s." +
                                                              " Reason : %s", jarName, e.getMessage()));
    } catch (IllegalAccessException e) {
      LOG.debug("Unable to access the class read from manifest in jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to access the class read from manifest in jar %s. Reason : %s", jarName, e.getMessage()));
    } catch (BuilderException e) {
      LOG.debug("Unable to build flow from jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to build flow from jar %s. Reason : %s", jarName, e.getMessage()));
    }
  }
}
