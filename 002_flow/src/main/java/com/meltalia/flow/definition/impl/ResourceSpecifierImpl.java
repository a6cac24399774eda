/*
 * Records a flowlet's resource request, starting from defaults of 1 CPU, 512 MB of memory and 1
 * Mbps each way. build() copies the current values into a new ResourceDefinitionImpl. The setters
 * store values without range checks, so zero or negative numbers pass through.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.flow.ResourceSpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.flow.definition.api.ResourceDefinition;

class ResourceSpecifierImpl implements ResourceSpecifier, Builder<ResourceDefinition> {
  private int cpu = 1;
  private int memory = 512;
  private int uplink = 1;
  private int downlink = 1;

  public ResourceSpecifierImpl() {
  }

  @Override
  public void cpu(int cpu) {
    this.cpu = cpu;
  }

  @Override
  public void memoryInMB(int memory) {
    this.memory = memory;
  }

  @Override
  public void uplinkInMbps(int uplink) {
    this.uplink = uplink;
  }

  @Override
  public void downlinkInMbps(int downlink) {
    this.downlink = downlink;
  }

  @Override
  public ResourceDefinitionImpl build() throws BuilderException {
    ResourceDefinitionImpl impl = new ResourceDefinitionImpl();
    impl.setCPU(cpu);
    impl.setMemory(memory);
    impl.setUplink(uplink);
    impl.setDownlink(downlink);
    return impl;
  }
}
