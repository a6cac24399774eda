package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowStreamDefinition;

import java.net.URI;

/**
 * A stream declared by the flow; a null URI means the flow's default URI for the name.
 */
class FlowStreamDefinitionImpl implements FlowStreamDefinition {
  private String name;
  private URI uri;

  public FlowStreamDefinitionImpl(String name, URI uri) {
    this.name = name;
    this.uri = uri;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public URI getURI() {
    // May be null; in that case the URI is FlowStream.defaultURI(flow, name).
    return uri;
  }
}
