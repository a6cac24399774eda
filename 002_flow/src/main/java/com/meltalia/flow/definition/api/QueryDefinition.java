/*
 * Exposes what a query service needs: its provider, content type, processing timeout and the
 * datasets it uses.
 */
package com.meltalia.flow.definition.api;

import com.meltalia.api.query.QueryProviderContentType;

import java.util.Map;

public interface QueryDefinition {
  String getQueryProvider();
  String getServiceName();
  QueryProviderContentType getContentType();
  long getProcessTimeout();
  Map<String, String> getDatasets();
}
