/*
 * Records a flowlet's named input and output streams in two maps, and keeps a default input stream
 * named "in" and a default output stream named "out". Users add streams through the configurator
 * methods, and the runtime reads them back as immutable copies through the accessor methods. The
 * defaults are returned separately and are not in the maps unless they are also added by name.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.TupleInputStream;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleOutputStream;
import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Lets users configure the input and output streams of a flowlet.
 *
 */
public final class StreamsConfiguratorImpl
  implements StreamsConfigurator, StreamsConfigurationAccessor {

  private Map<String, TupleInputStreamDescriptor> inStream;
  private Map<String, TupleOutputStreamDescriptor> outStream;

  /**
   * A default tuple input and output stream.
   */
  private TupleInputStream defaultInStream = null;
  private TupleOutputStream defaultOutStream = null;

  /**
   * Creates an instance of stream configurator.
   */
  public StreamsConfiguratorImpl() {
    inStream = Maps.newHashMap();
    outStream = Maps.newHashMap();

    // The defaults exist from construction, so a flowlet that adds no streams still has one input
    // and one output.
    defaultInStream = new TupleInputStreamImpl("in");
    defaultOutStream = new TupleOutputStreamImpl("out");
  }

  public TupleInputStream addTupleInputStream(String name) {
    TupleInputStream tis = new TupleInputStreamImpl(name);
    // Adding the same name twice replaces the earlier stream, and the new stream is returned.
    inStream.put(name, tis);
    return tis;
  }

  public TupleOutputStream addTupleOutputStream(String name) {
    TupleOutputStream tos = new TupleOutputStreamImpl(name);
    outStream.put(name, tos);
    return tos;
  }

  public TupleInputStream getDefaultTupleInputStream() {
    return defaultInStream;
  }

  public TupleOutputStream getDefaultTupleOutputStream() {
    return defaultOutStream;
  }

  @Override
  public ImmutableMap<String, TupleInputStreamDescriptor> getInputStreams() {
    // Snapshot of the map at call time; streams added later are not in it.
    return ImmutableMap.copyOf(this.inStream);
  }

  @Override
  public ImmutableMap<String, TupleOutputStreamDescriptor> getOutputStreams() {
    return ImmutableMap.copyOf(this.outStream);
  }

  @Override
  public TupleInputStreamDescriptor getDefaultInputStream() {
    return this.defaultInStream;
  }

  @Override
  public TupleOutputStreamDescriptor getDefaultOutputStream() {
    return this.defaultOutStream;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("instream", inStream)
      .add("outstream", outStream)
      .add("defaultInStream", defaultInStream)
      .add("defaultOutStream", defaultOutStream).toString();
  }
}
