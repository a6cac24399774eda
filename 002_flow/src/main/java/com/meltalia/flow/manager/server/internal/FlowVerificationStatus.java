package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.definition.api.FlowDefinition;

/**
 * Extension of {@link VerificationStatus} to store flow definition.
 */
public final class FlowVerificationStatus extends VerificationStatus {
  /**
   * Definition of the flow instance.
   */
  private final FlowDefinition definition;

  /**
   * status records whether verification passed, and message carries the explanation.
   */
  public FlowVerificationStatus(String name, boolean status,
                                String message, FlowDefinition definition) {
    super(name, status, message);
    this.definition = definition;
  }

  public FlowDefinition getDefinition() {
    return definition;
  }

  @Override
  String getResourceType() {
    // This identifies the kind of resource that was verified.
    return "flow";
  }
}
