/*
 * Mutable resource settings for one flowlet, read through ResourceDefinition and changed through
 * ResourceDefinitionModifier. The four fields start at the defaults below and each setter accepts
 * any int.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.ResourceDefinition;
import com.meltalia.flow.definition.modifiers.ResourceDefinitionModifier;

/**
 * Resources of one flowlet; each setter returns the value it replaces.
 */
class ResourceDefinitionImpl implements ResourceDefinition, ResourceDefinitionModifier {
  /**
   * Defaults are 1 CPU, 512 MB of memory and 1 Mbps uplink and downlink, going by the units in the
   * getter names.
   */
  private int cpu = 1;
  private int memory = 512;
  private int uplink = 1;
  private int downlink = 1;

  @Override
  public int getCPU() {
    return cpu;
  }

  @Override
  public int getMemoryInMB() {
    return memory;
  }

  @Override
  public int getUpLinkInMbps() {
    return uplink;
  }

  @Override
  public int getDownLinkInMbps() {
    return downlink;
  }

  @Override
  public int setCPU(int cpu) {
    // Capture the value before overwriting it so the caller gets the replaced value back; the
    // first setCPU(4), for example, returns 1.
    int old = this.cpu;
    this.cpu = cpu;
    return old;
  }

  @Override
  public int setMemory(int memory) {
    int old = this.memory;
    this.memory = memory;
    return old;
  }

  @Override
  public int setUplink(int uplink) {
    int old = this.uplink;
    this.uplink = uplink;
    return old;
  }

  @Override
  public int setDownlink(int downlink) {
    int old = this.downlink;
    this.downlink = downlink;
    return old;
  }
}
