/*
 * Read-only view of a flowlet's stream setup: the named input and output streams keyed by name,
 * and the default input and output stream descriptors.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.google.common.collect.ImmutableMap;

/**
 * Defines methods for accessing configuration.
 */
public interface StreamsConfigurationAccessor {
  public ImmutableMap<String, TupleInputStreamDescriptor> getInputStreams();
  public ImmutableMap<String, TupleOutputStreamDescriptor> getOutputStreams();

  public TupleInputStreamDescriptor getDefaultInputStream();
  public TupleOutputStreamDescriptor getDefaultOutputStream();
}
