package com.meltalia.flow.flowlet.runner.commands;

import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.google.common.base.Objects;

/**
 * This class is used by Flowlet to trigger the generation of {@see Tuple} by instance
 * of {@see Flowlet}.
 * <p/>
 * <p>This is used only for flowlets that generate tuples. It is not needed for flowlets
 * that use input streams to process tuples.</p>
 */
public class TupleGenerateRequest {
  private final StreamsConfigurationAccessor streams;

  public TupleGenerateRequest(final StreamsConfigurationAccessor streams) {
    this.streams = streams;
  }

  public StreamsConfigurationAccessor getStreams() {
    return streams;
  }

  @Override
  public String toString() {
    // The streams accessor's own toString output is included in this message's string form.
    return Objects.toStringHelper(this)
      .add("streams", streams)
      .toString();
  }
}
