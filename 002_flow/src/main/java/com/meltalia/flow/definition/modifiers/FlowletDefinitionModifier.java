/*
 * Setters for a flowlet definition's instance count, implementing class, flowlet type and group
 * id; setInstances returns an int.
 */
package com.meltalia.flow.definition.modifiers;

import com.meltalia.api.flow.flowlet.Flowlet;

public interface FlowletDefinitionModifier {
  public int setInstances(int instances);

  public void setClazz(Class<? extends Flowlet> clazz);

  public void setFlowletType(FlowletType type);

  public void setGroupId(long groupId);
}
