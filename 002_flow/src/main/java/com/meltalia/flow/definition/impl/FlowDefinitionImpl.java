/*
 * Holds the parts of a flow (meta, datasets, flow streams, flowlets, connections) behind plain
 * getters and setters. The setters replace whole collections, and the getters hand back the live
 * ones. The stream namer writes each flowlet's stream URIs through setStreamURI into a two-level
 * map. getFlowletStreams then reads them back as an immutable snapshot per flowlet.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.common.StreamType;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.modifiers.FlowDefinitionModifier;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Flow definition built by FlowSpecifierImpl and written as JSON. The stream URIs of each
 * flowlet are set by the stream namer and travel with the definition.
 */
class FlowDefinitionImpl implements FlowDefinition, FlowDefinitionModifier {
  private MetaDefinitionImpl meta;
  /**
   * A tree map keeps datasets sorted by name.
   */
  private Map<String, String> datasets = Maps.newTreeMap();
  private List<FlowStreamDefinitionImpl> flowStreams = Lists.newArrayList();
  private List<FlowletDefinitionImpl> flowlets = Lists.newArrayList();
  private List<ConnectionDefinitionImpl> connections = Lists.newArrayList();
  /**
   * Flowlet name to stream name to the stream's URI and direction.
   */
  private Map<String, Map<String, ImmutablePair<URI, StreamType>>> flowletStreams = Maps.newHashMap();

  @Override
  public MetaDefinitionImpl getMeta() {
    return meta;
  }

  public void setMeta(MetaDefinitionImpl meta) {
    this.meta = meta;
  }

  @Override
  public Map<String, String> getDatasets() {
    return datasets;
  }

  public void setDatasets(Map<String, String> datasets) {
    this.datasets = datasets;
  }

  @Override
  public List<FlowStreamDefinitionImpl> getFlowStreams() {
    return flowStreams;
  }

  public void setFlowStreams(List<FlowStreamDefinitionImpl> flowStreams) {
    this.flowStreams = flowStreams;
  }

  @Override
  public List<FlowletDefinitionImpl> getFlowlets() {
    return flowlets;
  }

  public void setFlowlets(List<FlowletDefinitionImpl> flowlets) {
    this.flowlets = flowlets;
  }

  @Override
  public List<ConnectionDefinitionImpl> getConnections() {
    return connections;
  }

  public void setConnections(List<ConnectionDefinitionImpl> connections) {
    this.connections = connections;
  }

  @Override
  public ImmutableMap<String, ImmutablePair<URI, StreamType>> getFlowletStreams(String flowlet) {
    Map<String, ImmutablePair<URI, StreamType>> streams = flowletStreams.get(flowlet);
    // Returns a copy, so callers cannot alter the stored map, and an unknown flowlet yields an
    // empty map rather than null.
    return streams == null ? ImmutableMap.<String, ImmutablePair<URI, StreamType>>of() : ImmutableMap.copyOf(streams);
  }

  @Override
  public void setStreamURI(String name, String stream, URI uri, StreamType type) {
    // The inner map for a flowlet is created on the first stream set for it.
    Map<String, ImmutablePair<URI, StreamType>> streams = flowletStreams.get(name);
    if(streams == null) {
      streams = Maps.newHashMap();
      flowletStreams.put(name, streams);
    }
    // A second call for the same flowlet and stream replaces the earlier URI and type; for example
    // setStreamURI("count", "out", u, t) makes getFlowletStreams("count") return {out=(u, t)}.
    streams.put(stream, new ImmutablePair<URI, StreamType>(uri, type));
  }
}
