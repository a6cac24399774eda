/*
 * Mutable flowlet definition. FlowSpecifierImpl.build() fills it through setters, and
 * JSONFlowletDefinition creates it directly from JSON. The modifier methods let callers change
 * type, group id and instance count after it is built.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.ResourceDefinition;
import com.meltalia.flow.definition.modifiers.FlowletDefinitionModifier;
import com.meltalia.flow.definition.modifiers.FlowletType;

class FlowletDefinitionImpl implements FlowletDefinition, FlowletDefinitionModifier {
  private String name;
  /**
   * Gson skips transient fields, so JSON output omits the class and a deserialized definition has
   * a null clazz; only classname survives the round trip.
   */
  private transient Class<? extends Flowlet> clazz;
  private String classname;
  /**
   * Gson runs the no-argument constructor, so JSON without an instances field keeps the default of
   * 1.
   */
  private int instances = 1;
  private ResourceDefinitionImpl resource;
  private int id;
  private String type;
  private long groupId;

  public FlowletDefinitionImpl() {
    clazz = null;
    resource = null;
    classname = null;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Class<? extends Flowlet> getClazz() {
    return clazz;
  }

  @Override
  public void setClazz(Class<? extends Flowlet> clazz) {
    this.clazz = clazz;
  }

  @Override
  public void setFlowletType(FlowletType type) {
    // Only the type's name string is stored, so a null type throws NullPointerException.
    this.type = type.getName();
  }

  @Override
  public void setGroupId(long groupId) {
    this.groupId = groupId;
  }

  @Override
  public String getClassName() {
    return classname;
  }

  public void setClassName(String classname) {
    this.classname = classname;
  }

  @Override
  public int getInstances() {
    return instances;
  }

  @Override
  public int setInstances(int newInstances) {
    // Returns the previous count, so a caller can compare or restore it.
    int oldInstances = this.instances;
    this.instances = newInstances;
    return oldInstances;
  }

  @Override
  public ResourceDefinition getResources() {
    return resource;
  }

  @Override
  public long getGroupId() {
    return groupId;
  }

  public void setResources(ResourceDefinitionImpl resource) {
    this.resource = resource;
  }
}
