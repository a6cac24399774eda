/*
 * Looks up a launch property by key, typed as the caller expects.
 */
package com.meltalia.flow.flowlet.internal;

public interface ContainerLaunchContext {
  public <T> T getProperty(String key);
}
