package com.meltalia.flow.definition.impl;

import java.net.URI;

/**
 * URIs of the queues written by flowlets: queue://flow/flowlet/stream.
 */
public final class FlowletStream {
  private FlowletStream() {
  }

  public static URI defaultURI(String flow, String flowlet, String stream) {
    return FlowStream.uri("queue", flow, "/" + flowlet + "/" + stream);
  }
}
