package com.meltalia.common.zookeeper;

import com.netflix.curator.test.TestingServer;

import org.apache.commons.io.FileUtils;

import java.io.Closeable;
import java.io.IOException;

/**
 * A zookeeper server running inside this process on a free port, with its data in a temporary
 * directory removed on close.
 */
public class InMemoryZookeeper implements Closeable {
  private final TestingServer server;

  public InMemoryZookeeper() throws InterruptedException, IOException {
    try {
      server = new TestingServer();
    } catch (InterruptedException e) {
      throw e;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException("Failed to start in-memory zookeeper", e);
    }
  }

  public String getConnectionString() {
    return server.getConnectString();
  }

  @Override
  public void close() throws IOException {
    // Stops the server first, then deletes its temporary directory quietly, ignoring failures.
    server.close();
    FileUtils.deleteQuietly(server.getTempDirectory());
  }
}
