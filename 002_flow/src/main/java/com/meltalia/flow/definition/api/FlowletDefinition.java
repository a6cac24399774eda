/*
 * Exposes what one flowlet needs to run: class, instance count, resources and group.
 */
package com.meltalia.flow.definition.api;

import com.meltalia.api.flow.flowlet.Flowlet;

public interface FlowletDefinition {
  String getName();
  Class<? extends Flowlet> getClazz();
  String getClassName();

  int getInstances();

  ResourceDefinition getResources();
  long getGroupId();
}
