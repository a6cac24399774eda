package com.meltalia.common.utils;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Set;

/**
 * Finds free local ports. A port is handed out at most once per JVM, so calls in a row that bind
 * nothing in between still get distinct ports.
 */
public final class PortDetector {
  private static final Set<Integer> GIVEN = Sets.newHashSet();

  public static synchronized int findFreePort() throws IOException {
    while (true) {
      ServerSocket socket = new ServerSocket(0);
      int port = socket.getLocalPort();
      socket.close();
      // Loops until the system offers a port not handed out before; closing the socket reserves
      // nothing for the caller.
      if (GIVEN.add(port)) {
        return port;
      }
    }
  }
}
