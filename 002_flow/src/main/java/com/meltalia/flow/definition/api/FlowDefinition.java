package com.meltalia.flow.definition.api;

import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.common.StreamType;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

public interface FlowDefinition {

  /**
   * @return Meta data information about this flow. Information includes
   * name, app, email and company information.
   */
  MetaDefinition getMeta();


  /**
   * Datasets used by the flow, mapping each dataset name to its declared type.
   */
  Map<String , String> getDatasets();

  /**
   * @return Returns all the streams defined within a flow.
   */
  Collection<? extends FlowStreamDefinition> getFlowStreams();

  /**
   * @return All the flowlets defined within a flow.
   */
  Collection<? extends FlowletDefinition> getFlowlets();

  /**
   * @return All the connections between flowlets defined within a flow.
   */
  Collection<? extends ConnectionDefinition> getConnections();

  /**
   * Streams of the named flowlet, keyed by stream name, each paired with its URI and stream type.
   */
  ImmutableMap<String, ImmutablePair<URI, StreamType>> getFlowletStreams(String flowlet);
}
