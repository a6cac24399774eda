package com.meltalia.api.flow.flowlet;

import java.util.Map;

/**
 * An event: headers and a binary body.
 */
public interface Event {
  public Map<String, String> getHeaders();

  /**
   * Lets a header be checked before reading it with getHeader.
   */
  public boolean hasHeader(String name);

  public String getHeader(String name);

  public byte[] getBody();
}
