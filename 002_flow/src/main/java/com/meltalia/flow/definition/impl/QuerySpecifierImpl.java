/*
 * Gathers a query service's settings through specifier calls. build() then rejects a missing name,
 * content type or provider and copies every setting into a new QueryDefinitionImpl. The timeout
 * and datasets have defaults, so only those three checks can fail.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.query.QueryProvider;
import com.meltalia.api.query.QueryProviderContentType;
import com.meltalia.api.query.QuerySpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * The default implementation of the QuerySpecifier interface.
 */
public class QuerySpecifierImpl implements QuerySpecifier, Builder<QueryDefinition> {
  private String name;

  private QueryProviderContentType type;
  private String provider;
  /**
   * Used as the process timeout when timeout() is never called.
   */
  private long timeout = 5000;
  private Map<String, String> datasets = Maps.newTreeMap();

  @Override
  public QueryDefinition build() throws BuilderException {
    // A null or empty name fails, but a name of only spaces passes.
    if(name == null || (name != null && name.isEmpty())) {
      throw new BuilderException("Service name cannot be null or empty");
    }

    if(type == null) {
      throw new BuilderException("Content type cannot be null or empty");
    }

    if(provider == null) {
      throw new BuilderException("Provider cannot be null");
    }

    QueryDefinitionImpl definition = new QueryDefinitionImpl();
    definition.setServiceName(name);
    definition.setContentType(type);
    definition.setQueryProvider(provider);
    definition.setProcessTimeout(timeout);
    definition.setDatasets(datasets);

    return definition;
  }

  @Override
  public void provider(Class<? extends QueryProvider> provider) {
    // Stores the dotted canonical name. For anonymous or local classes getCanonicalName returns
    // null, which build() then rejects as a missing provider.
    this.provider = provider.getCanonicalName();
  }

  @Override
  public void service(String name) {
    this.name = name;
  }

  @Override
  public void type(QueryProviderContentType type) {
    this.type = type;
  }

  @Override
  public void timeout(int timeout) {
    // The int value is widened to the long field; it is not range-checked.
    this.timeout = timeout;
  }

  @Override
  public void dataset(String name, String type) {
    // A repeated dataset name overwrites the earlier type.
    this.datasets.put(name, type);
  }
}
