package com.meltalia.flow.common;

import com.google.common.base.Objects;

/**
 * ReConfigure Parameters is an object definition that is used by ReConfigure REST resource
 * to reconfigure the flow for a new set of parameters.
 */
public class ReConfigureParameters {
  /**
   * Id of the flowlet for which the REST operation (reconfigure) have been performed.
   */
  private String flowletId;

  /**
   * Number of instances of flowlet requested
   */
  private int instances;

  /**
   * Fields are set after construction by setters, so a new instance has a null flowlet id and zero
   * instances.
   */
  public void setFlowletId(String flowletId) {
    this.flowletId = flowletId;
  }

  public void setInstances(int instances) {
    this.instances = instances;
  }

  public String getFlowletId() {
    return flowletId;
  }

  public int getInstances() {
    return instances;
  }

  @Override
  public String toString() {
      return Objects.toStringHelper(this)
      .add("flowletid", flowletId)
      .add("instances", instances)
      .toString();
  }

  /**
   * Two parameters are equal when both flowlet id and instance count match. A null flowlet id
   * equals another null id.
   */
  @Override
  public boolean equals(Object other) {
      if (!(other instanceof ReConfigureParameters)) {
          return false;
      }

    ReConfigureParameters that = (ReConfigureParameters) other;
    return Objects.equal(this.flowletId, that.flowletId) &&
           Objects.equal(this.instances, that.instances);
  }

  @Override
  public int hashCode() {
     // Uses the same two fields as equals, which keeps hashCode consistent with it.
     return Objects.hashCode(this.flowletId, this.instances);
  }

}
