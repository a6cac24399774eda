package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Event;

import java.util.HashMap;
import java.util.Map;

/**
 * An EventBuilder to build event instances.
 */
public class EventBuilder {

  /**
   * Stays null unless setBody is called, so create() can produce an event with a null body.
   */
  private byte[] body;
  /**
   * A second setHeader with the same name replaces the earlier value.
   */
  private Map<String, String> headers = new HashMap<String, String>();

  /**
   * Sets a header.
   *
   * @param name
   * @param value
   * @return
   */
  public EventBuilder setHeader(String name, String value) {
    headers.put(name, value);
    return this;
  }

  /**
   * Sets binary data.
   *
   * @param body
   * @return
   */
  public EventBuilder setBody(byte[] body) {
    this.body = body;
    return this;
  }

  /**
   * Creates event with headers set and binary data set.
   *
   * @return
   */
  public Event create() {
    // Headers are copied into the new event, so later setHeader calls or reset() do not change
    // events already created.
    EventImpl e = new EventImpl();
    for (String key : headers.keySet()) {
      e.setHeader(key, headers.get(key));
    }
    // The body array is not copied; the builder and the event hold the same array.
    e.setBody(body);
    return e;
  }

  /**
   * Reset the builder.
   *
   * @return
   */
  public EventBuilder reset() {
    // Clears headers and body so the builder can be reused for an unrelated event.
    headers.clear();
    body = null;
    return this;
  }
}
