package com.meltalia.api.query;

import java.util.Map;

/**
 * Base of query providers: answers method calls with arguments. The runtime creates an instance
 * with the no-arg constructor, sets its context, calls configure and initialize, then process
 * per request and destroy when it stops.
 */
public abstract class QueryProvider {
  /**
   * Null until the runtime calls setQueryProviderContext, which comes before configure.
   */
  private QueryProviderContext queryProviderContext;

  public void setQueryProviderContext(QueryProviderContext queryProviderContext) {
    this.queryProviderContext = queryProviderContext;
  }

  public QueryProviderContext getQueryProviderContext() {
    return queryProviderContext;
  }

  public abstract void configure(QuerySpecifier specifier);

  public void initialize() {
  }

  public void destroy() {
  }

  /**
   * Called per request with the method name and its string arguments.
   */
  public abstract QueryProviderResponse process(String method, Map<String, String> arguments);
}
