package com.meltalia.common.discovery;

import com.google.common.collect.Maps;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Key/value pairs registered along with a service instance.
 */
public class ServicePayload {
  /**
   * Annotated so Jackson serializes the private map with the registered instance.
   */
  @JsonProperty
  private Map<String, String> values = Maps.newHashMap();

  public void add(String key, String value) {
    values.put(key, value);
  }
}
