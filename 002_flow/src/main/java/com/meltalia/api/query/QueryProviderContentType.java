package com.meltalia.api.query;

/**
 * Content type of the responses of a query provider.
 */
public enum QueryProviderContentType {
  /**
   * Tells how the content of each QueryProviderResponse is to be read.
   */
  JSON,
  TEXT
}
