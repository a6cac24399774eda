/*
 * Mutable holder of a query definition, read through QueryDefinition and filled by setters:
 * service name, content type, provider, process timeout and a map of datasets. Of the object
 * fields, only the datasets start non-null.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.query.QueryProviderContentType;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Query definition built by QuerySpecifierImpl and written as JSON.
 */
class QueryDefinitionImpl implements QueryDefinition {
  private String serviceName;
  private QueryProviderContentType contentType;
  private String queryProvider;
  /**
   * Primitive long, so it reads 0 until set; there is no unset state distinct from zero.
   */
  private long processTimeout;
  /**
   * A TreeMap keeps dataset entries ordered by key, so anything that iterates it sees key order.
   * The getter returns this same map, so callers can add entries directly, and setDatasets
   * replaces it wholesale with whatever map it is given.
   */
  private Map<String, String> datasets = Maps.newTreeMap();

  @Override
  public String getQueryProvider() {
    return queryProvider;
  }

  public void setQueryProvider(String queryProvider) {
    this.queryProvider = queryProvider;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  @Override
  public QueryProviderContentType getContentType() {
    return contentType;
  }

  public void setContentType(QueryProviderContentType contentType) {
    this.contentType = contentType;
  }

  @Override
  public long getProcessTimeout() {
    return processTimeout;
  }

  public void setProcessTimeout(long processTimeout) {
    this.processTimeout = processTimeout;
  }

  @Override
  public Map<String, String> getDatasets() {
    return datasets;
  }

  public void setDatasets(Map<String, String> datasets) {
    this.datasets = datasets;
  }
}
