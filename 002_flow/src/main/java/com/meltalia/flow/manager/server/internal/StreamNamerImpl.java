package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.common.StreamType;
import com.meltalia.flow.definition.api.ConnectionDefinition;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowStreamDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.FlowletStreamDefinition;
import com.meltalia.flow.definition.impl.FlowStream;
import com.meltalia.flow.definition.impl.FlowletStream;
import com.meltalia.flow.definition.modifiers.FlowDefinitionModifier;
import com.meltalia.flow.manager.server.StreamNamer;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.net.URI;
import java.util.Map;
import java.util.Set;

/**
 * Names the streams of a flow: a flowlet output writes to a queue named after the flow, the
 * flowlet and the stream; a flow stream uses its declared URI or the flow's default for its name.
 * Each input of a connection reads the URI of its source. Nothing is set unless every connection
 * joins known flowlets, no input has two sources, no input goes into a source flowlet and no stream
 * is both input and output.
 */
public final class StreamNamerImpl implements StreamNamer {

  @Override
  public boolean name(final FlowDefinition definition) {
    String flow = definition.getMeta().getName();
    Set<String> flowlets = Sets.newHashSet();
    Set<String> sources = Sets.newHashSet();
    for(FlowletDefinition flowlet : definition.getFlowlets()) {
      flowlets.add(flowlet.getName());
      // Only a flowlet with a loaded class can count as a source; one known only by name never
      // does.
      if(flowlet.getClazz() != null && SourceFlowlet.class.isAssignableFrom(flowlet.getClazz())) {
        sources.add(flowlet.getName());
      }
    }
    // A later flow stream with the same name overrides an earlier URI. A null URI falls back to
    // the default below.
    Map<String, URI> declared = Maps.newHashMap();
    for(FlowStreamDefinition stream : definition.getFlowStreams()) {
      declared.put(stream.getName(), stream.getURI());
    }

    // Row is the flowlet, column the stream name. Everything is collected first so that nothing is
    // written unless every connection passes.
    Table<String, String, ImmutablePair<URI, StreamType>> names = HashBasedTable.create();
    for(ConnectionDefinition connection : definition.getConnections()) {
      FlowletStreamDefinition from = connection.getFrom();
      FlowletStreamDefinition to = connection.getTo();
      // A flow stream can never be a target, and neither can an unknown flowlet or a source
      // flowlet.
      if(to.isFlowStream() || !flowlets.contains(to.getFlowlet()) || sources.contains(to.getFlowlet())) {
        return false;
      }
      URI uri;
      // Flow streams are not recorded as outputs; only the inputs they feed get their URI.
      if(from.isFlowStream()) {
        uri = declared.get(from.getStream());
        if(uri == null) {
          uri = FlowStream.defaultURI(flow, from.getStream());
        }
      } else {
        if(!flowlets.contains(from.getFlowlet())) {
          return false;
        }
        uri = FlowletStream.defaultURI(flow, from.getFlowlet(), from.getStream());
        // An output feeding several connections gets the same default URI each time, so assign
        // accepts the repeat.
        if(!assign(names, from, uri, StreamType.OUT)) {
          return false;
        }
      }
      if(!assign(names, to, uri, StreamType.IN)) {
        return false;
      }
    }

    // Assumes the definition also implements FlowDefinitionModifier; otherwise this cast throws
    // ClassCastException.
    FlowDefinitionModifier modifier = (FlowDefinitionModifier) definition;
    for(Table.Cell<String, String, ImmutablePair<URI, StreamType>> cell : names.cellSet()) {
      modifier.setStreamURI(cell.getRowKey(), cell.getColumnKey(), cell.getValue().getFirst(),
                            cell.getValue().getSecond());
    }
    return true;
  }

  /**
   * Records the endpoint; only an output may be seen again, as it can feed many inputs.
   */
  private static boolean assign(Table<String, String, ImmutablePair<URI, StreamType>> names,
                                FlowletStreamDefinition endpoint, URI uri, StreamType type) {
    ImmutablePair<URI, StreamType> known = names.get(endpoint.getFlowlet(), endpoint.getStream());
    if(known != null) {
      // A second source for an input, or a stream used as both input and output, fails.
      return type == StreamType.OUT && known.getSecond() == StreamType.OUT;
    }
    names.put(endpoint.getFlowlet(), endpoint.getStream(), new ImmutablePair<URI, StreamType>(uri, type));
    return true;
  }
}
