package com.meltalia.api.common;

/**
 * User metrics.
 */
public interface CMetricsIntfc {
}
