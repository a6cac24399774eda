package com.meltalia.flow.definition.impl;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URIs of the streams owned by a flow: stream://flow/stream.
 */
public final class FlowStream {
  /**
   * Name of the flow stream that FlowSpecifier.input(destination) reads from.
   */
  public static final String DEFAULT_INPUT = "in";

  private FlowStream() {
  }

  public static URI defaultURI(String flow, String stream) {
    return uri("stream", flow, "/" + stream);
  }

  public static URI defaultInputURI(String flow) {
    return defaultURI(flow, DEFAULT_INPUT);
  }

  /**
   * URI that external events for the flow are written to: its default input.
   */
  public static URI buildStreamURI(String flow) {
    return defaultInputURI(flow);
  }

  /**
   * Quotes characters such as spaces in the names; URI.create would reject them.
   */
  static URI uri(String scheme, String authority, String path) {
    try {
      return new URI(scheme, authority, path, null, null);
    } catch (URISyntaxException e) {
      // Rethrown unchecked so code that builds these URIs needs no throws clause.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}
