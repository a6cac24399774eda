/*
 * Static factory that returns a new flow, resource or query specifier implementation on every
 * call, so callers depend only on the interfaces.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.ResourceSpecifier;
import com.meltalia.api.query.QuerySpecifier;

public class SpecifierFactory {
  /**
   * No instances; use the static methods.
   */
  private SpecifierFactory() {

  }

  /**
   * Returns a new instance of flow specifier.
   */

  public static FlowSpecifier newFlowSpecifier() {
    return new FlowSpecifierImpl();
  }

  public static ResourceSpecifier newResourceSpecifier() {
    return new ResourceSpecifierImpl();
  }

  public static QuerySpecifier newQuerySpecifier() { return new QuerySpecifierImpl(); }
}
