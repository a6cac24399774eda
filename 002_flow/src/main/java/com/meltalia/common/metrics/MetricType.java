package com.meltalia.common.metrics;

/**
 * Kind of a metric: kept by the system for a flow, or reported by the user's flow code.
 */
public enum MetricType {
  /**
   * Part of each metric's registry key, so the same group and name differ by type.
   */
  FlowSystem,
  FlowUser
}
