package com.meltalia.api.flow;

/**
 * Specifies the resources a flowlet instance needs.
 */
public interface ResourceSpecifier {
  /**
   * Applies to each instance of the flowlet.
   */
  public void cpu(int cpu);

  public void memoryInMB(int memory);

  public void uplinkInMbps(int uplink);

  public void downlinkInMbps(int downlink);
}
