/*
 * Checks query providers loaded from a deployed jar. The class-based validate creates the provider
 * through its no-argument constructor, lets it configure a fresh query specifier, builds a
 * QueryDefinition from that specifier, and then hands the definition to the definition-based
 * validate, which accepts it only when it names a service. Instantiation, access and build
 * failures become ValidatorException carrying the jar name, and a passing check is reported by a
 * null message in the returned pair.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.query.QueryProvider;
import com.meltalia.api.query.QuerySpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.manager.server.ResourceValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryResourceValidator implements ResourceValidator<QueryProvider, QueryDefinition> {
  private static final Logger LOG = LoggerFactory.getLogger(QueryResourceValidator.class);

  @Override
  public ImmutablePair<Boolean, String> validate(final QueryDefinition definition, JarClassLoader classLoader) {
    // Accepts only a non-null, non-empty service name: for example "search" gives (true, "OK"),
    // while null or "" falls through to the failure pair below. The class loader is not consulted.
    if ((definition.getServiceName() != null) && (definition.getServiceName() == null || !definition.getServiceName().isEmpty())) {
      return new ImmutablePair<Boolean, String> (true, "OK");
    }
    return new ImmutablePair<Boolean, String> (false, "Service name for specified in QueryProvider configure cannot be null or empty.");
  }

  @Override
  public ImmutablePair<QueryDefinition, String> validate(final Class<? extends QueryProvider> clz,
                                                           final JarClassLoader classLoader, String jarName) {
    try {
      final String className = clz.getName();
      LOG.trace("Creating new instance of class '{}'", className);
      QueryProvider query = clz.newInstance();

      LOG.trace("Constructing query definition for class '{}'", className);
      QuerySpecifier specifier = SpecifierFactory.newQuerySpecifier();
      query.configure(specifier);
      // The specifier that configure filled in is used as the builder, so the same object carries
      // the provider's settings into build.
      @SuppressWarnings("unchecked")
      Builder<QueryDefinition> queryDefinitionBuilder = (Builder<QueryDefinition>)specifier;
      QueryDefinition definition = queryDefinitionBuilder.build();

      LOG.trace("Validating query defined by class '{}'", className);
      ImmutablePair<Boolean, String> validation = validate(definition, classLoader);
      // The message slot is null on success and holds the failure text otherwise. The definition
      // is returned even when validation fails, so callers must test the second element rather
      // than the first.
      return new ImmutablePair<QueryDefinition, String>(definition,
                                                      validation.getFirst()?null:validation.getSecond());
    } catch (InstantiationException e) {
      LOG.debug("Unable to instantiate class read from manifest in jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to instantiate class read from manifest in jar %s." +
                                                              " Reason : %s", jarName, e.getMessage()));
    } catch (IllegalAccessException e) {
      LOG.debug("Unable to access the class read from manifest in jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to access the class read from manifest in jar %s. Reason : %s", jarName, e.getMessage()));
    } catch (BuilderException e) {
      LOG.debug("Unable to build query from jar {}. Reason : {}", jarName, e.getMessage());
      LOG.debug(StackTraceUtil.toStringStackTrace(e));
      throw new ResourceValidator.ValidatorException(String.format("Unable to build query from jar %s. Reason : %s", jarName, e.getMessage()));
    }
  }
}
