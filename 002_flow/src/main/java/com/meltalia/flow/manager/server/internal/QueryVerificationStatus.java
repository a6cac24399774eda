/*
 * Records the outcome of verifying a query jar: the name, verified flag and message go to the
 * VerificationStatus constructor, and the built QueryDefinition is kept here. The resource type is
 * reported as "query".
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.definition.api.QueryDefinition;

public final class QueryVerificationStatus extends VerificationStatus {
  private final QueryDefinition definition;

  public QueryVerificationStatus(final String name, final boolean verified,
                                final String message, final QueryDefinition definition) {
    super(name, verified, message);
    this.definition = definition;
  }

  public QueryDefinition getDefinition() {
    return definition;
  }

  @Override
  String getResourceType() {
    return "query";
  }
}
