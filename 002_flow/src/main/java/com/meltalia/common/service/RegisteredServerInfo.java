/*
 * Holds the address and port a server registers under, plus a payload of key/value pairs filled
 * through addPayload after construction; getPayload returns that same payload object, so later
 * additions show through it.
 */
package com.meltalia.common.service;

import com.meltalia.common.discovery.ServicePayload;

/**
 * Address, port and payload a server registers with service discovery.
 */
public class RegisteredServerInfo {
  private final String address;
  private final int port;
  private final ServicePayload payload = new ServicePayload();

  public RegisteredServerInfo(String address, int port) {
    this.address = address;
    this.port = port;
  }

  public void addPayload(String key, String value) {
    payload.add(key, value);
  }

  public String getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

  public ServicePayload getPayload() {
    return payload;
  }
}
