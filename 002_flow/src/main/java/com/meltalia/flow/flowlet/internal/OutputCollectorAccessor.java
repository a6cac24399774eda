package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.meltalia.common.utils.ImmutablePair;
import com.google.common.collect.ImmutableList;

/**
 * Defines interface for accessing tuple and writeoperation information within
 * OutputCollector class without making it public.
 */
public interface OutputCollectorAccessor {
  /**
   * Package-level view of what a flowlet emitted, so the runner can read the tuples and operations
   * without them being public on OutputCollector.
   */
  public ImmutableList<ImmutablePair<Tuple, TupleOutputStreamDescriptor>>
  getTuples();

  public ImmutableList<WriteOperation> getOperations();
}
