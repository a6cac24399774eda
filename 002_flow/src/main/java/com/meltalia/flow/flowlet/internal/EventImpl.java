/*
 * Event made of string headers and a byte body. Outside code can only read it, since only code in
 * this package can fill it through the package-private setters. Equality and hashing go by
 * content.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Event;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of Event as interface.
 */
final class EventImpl implements Event {

  public Map<String, String> getHeaders() {
    return headers;
  }

  public boolean hasHeader(String name) {
    return headers.containsKey(name);
  }

  public String getHeader(String name) {
    return headers.get(name);
  }

  public byte[] getBody() {
    return body;
  }

  private Map<String, String> headers = new HashMap<String, String>();
  private byte[] body;

  /**
   * Package-private, so only package code such as the builder can fill an event; setting a name
   * twice overwrites the earlier value.
   */
  void setHeader(String name, String value) {
    headers.put(name, value);
  }

  void setBody(byte[] body) {
    this.body = body;
  }

  @Override
  public boolean equals(Object obj) {
    // Bodies are compared by content, so two events with equal bytes and equal headers are equal
    // even when they hold different arrays.
    if(obj instanceof EventImpl) {
      EventImpl ev = (EventImpl) obj;
      return Arrays.equals(getBody(), ev.getBody()) &&
               Objects.equal(getHeaders(), ev.getHeaders());
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(getHeaders(), Arrays.hashCode(getBody()));
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
      .add("header", headers)
      .add("body", body).toString();
  }
}
