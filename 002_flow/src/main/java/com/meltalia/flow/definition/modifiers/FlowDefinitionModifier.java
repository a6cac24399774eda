/*
 * Sets the URI and stream type of a stream, identified by a name and a stream name.
 */
package com.meltalia.flow.definition.modifiers;

import com.meltalia.flow.common.StreamType;

import java.net.URI;

public interface FlowDefinitionModifier {
  public void setStreamURI(String name, String stream, URI uri, StreamType type);
}
