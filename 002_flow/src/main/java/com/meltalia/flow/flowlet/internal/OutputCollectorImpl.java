/*
 * Buffers what a flowlet emits: tuples, each paired with the output stream descriptor it goes to,
 * and write operations, both kept in arrival order. Once stopAccepting is called, every add throws
 * IllegalStateException. Callers read the buffered results as immutable snapshots through
 * getTuples and getOperations.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.meltalia.common.utils.ImmutablePair;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * This is the implementation of output collector.
 */
public final class OutputCollectorImpl implements OutputCollector,
                                                  OutputCollectorAccessor {
  /**
   * Each pair keeps the destination with its tuple, so tuples bound for different streams stay in
   * one ordered list.
   */
  private final List<ImmutablePair<Tuple, TupleOutputStreamDescriptor>>
    toBeForwardedTuples = Lists.newArrayList();
  private final List<WriteOperation> toBeAppliedOperations =
    Lists.newArrayList();
  private final TupleOutputStreamDescriptor defOutStream;
  private final ImmutableMap<String, TupleOutputStreamDescriptor> outStreams;

  /**
   * Set true by the constructor; stopAccepting turns it off for good.
   */
  private boolean accepting;

  public void stopAccepting() {
    this.accepting = false;
  }

  private boolean isAccepting() {
    return this.accepting;
  }

  /**
   * Creates a new output collector.
   */
  public OutputCollectorImpl(
    TupleOutputStreamDescriptor defOutStream,
    ImmutableMap<String, TupleOutputStreamDescriptor> outStreams) {
    // The default stream receives tuples that are added without a stream name.
    this.defOutStream = defOutStream;
    this.outStreams = outStreams;
    this.accepting = true;
  }

  public void add(Tuple tuple) {
    if (isAccepting())
      this.toBeForwardedTuples.add(new ImmutablePair<Tuple,
                                    TupleOutputStreamDescriptor>(
                                    tuple, this.defOutStream));
    else throw new IllegalStateException(
      "Attempting to add tuple to an output collector after process() has returned.");
  }

  public void add(String stream, Tuple tuple) {
    if (isAccepting()) {
      // Only streams in the map passed at construction are valid; an unknown name such as "errors"
      // throws IllegalArgumentException and nothing is buffered.
      TupleOutputStreamDescriptor out = outStreams.get(stream);
      if(out == null) {
        throw new IllegalArgumentException(
          "flowlet does not have an output stream named \""+stream+"\".");
      }
      this.toBeForwardedTuples.add(new ImmutablePair<Tuple,
                                    TupleOutputStreamDescriptor>(tuple, out));
    }
    else throw new IllegalStateException(
      "Attempting to add tuple to an output collector after process() has returned.");
  }

  public void add(WriteOperation operation) {
    if (isAccepting())
      this.toBeAppliedOperations.add(operation);
    else throw new IllegalStateException(
      "Attempting to add tuple to an output collector after process() has returned.");
  }

  @Override
  public ImmutableList<ImmutablePair<Tuple, TupleOutputStreamDescriptor>>
  getTuples() {
    // Copies at call time, so tuples added later do not appear in a list that was already
    // returned.
    return ImmutableList.copyOf(this.toBeForwardedTuples);
  }

  @Override
  public ImmutableList<WriteOperation> getOperations() {
    return ImmutableList.copyOf(this.toBeAppliedOperations);
  }
}
