/*
 * Reports the CPU, memory and network bandwidth requested for a flowlet.
 */
package com.meltalia.flow.definition.api;

public interface ResourceDefinition {
  int getCPU();
  int getMemoryInMB();
  int getUpLinkInMbps();
  int getDownLinkInMbps();
}
