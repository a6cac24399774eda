/*
 * Talks to a FAR service over Thrift, using framed transport and the binary protocol. The
 * constructor picks host and port from configuration. Each deploy opens its own connection and
 * calls init to register the file. It then streams the bytes with chunk calls keyed by the
 * identifier init returned, and asks for deployment. Last, it polls status until the resource
 * leaves the in-progress states or the poll budget runs out. TOKEN and open are package-visible
 * and reused by FlowClient.
 */
package com.meltalia.flow.manager.client;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.common.BufferFileInputStream;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FARService;
import com.meltalia.flow.manager.stubs.FARStatus;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of a FAR service: uploads a jar and waits until the service has verified it.
 */
public final class AppFabricClient {
  private static final Logger LOG = LoggerFactory.getLogger(AppFabricClient.class);
  static final DelegationToken TOKEN = new DelegationToken("MELTALIA");
  /**
   * Chunk size handed to BufferFileInputStream: 100 * 1024 = 102400 bytes.
   */
  private static final int CHUNK_SIZE = 100 * 1024;
  /**
   * With the 100 ms sleep per poll, 600 polls wait about 60 seconds before deploy stops waiting
   * and reports the last status it saw.
   */
  private static final int STATUS_POLLS = 600;
  private final String host;
  private final int port;

  /**
   * @param cloud true for the FAR service at resource.manager.cloud.hostname/port, false for the local one.
   */
  public AppFabricClient(CConfiguration conf, boolean cloud) {
    // Both branches fall back to localhost:45000 when their keys are absent.
    if (cloud) {
      host = conf.get("resource.manager.cloud.hostname", "localhost");
      port = conf.getInt("resource.manager.cloud.port", 45000);
    } else {
      host = conf.get("resource.manager.server.address", "localhost");
      port = conf.getInt("resource.manager.server.port", 45000);
    }
  }

  /**
   * Opens a framed socket transport and hands it to the caller, who owns it and must close it; a
   * connect failure surfaces as TException.
   */
  static TTransport open(String host, int port) throws TException {
    TTransport transport = new TFramedTransport(new TSocket(host, port));
    transport.open();
    return transport;
  }

  /**
   * Uploads the jar in chunks, deploys it and polls its status until it is no longer in progress.
   *
   * @return whether the resource got deployed, and the last status message.
   */
  public ImmutablePair<Boolean, String> deploy(File file, String account, String application, EntityType type)
    throws IOException {
    TTransport transport = null;
    try {
      transport = open(host, port);
      FARService.Client client = new FARService.Client(new TBinaryProtocol(transport));
      ResourceInfo info = new ResourceInfo(account, application, file.getName(), (int) file.length(),
                                           file.lastModified());
      info.setType(type);
      // init must come first: its identifier ties the later chunk, deploy and status calls to this
      // upload.
      ResourceIdentifier id = client.init(TOKEN, info);
      BufferFileInputStream is = new BufferFileInputStream(file.getAbsolutePath(), CHUNK_SIZE);
      try {
        // Reading stops at the first zero-length chunk, and the finally block closes the stream
        // even if a chunk call throws.
        for (byte[] chunk = is.read(); chunk.length > 0; chunk = is.read()) {
          client.chunk(TOKEN, id, ByteBuffer.wrap(chunk));
        }
      } finally {
        is.close();
      }
      client.deploy(TOKEN, id);
      FARStatus status = client.status(TOKEN, id);
      // Polling continues while the state is REGISTERED, UPLOADING or VERIFYING. Any other state,
      // or the 600th poll, ends the loop.
      for (int i = 0; i < STATUS_POLLS && (status.getOverall() == ResourceStatus.REGISTERED
        || status.getOverall() == ResourceStatus.UPLOADING || status.getOverall() == ResourceStatus.VERIFYING); i++) {
        Thread.sleep(100);
        status = client.status(TOKEN, id);
      }
      LOG.info("Resource {} sent to {}:{}, status : {}", new Object[] {file, host, port, status.getMessage()});
      // Success means the final state is DEPLOYED. A wait that runs out while still VERIFYING, for
      // example, returns false along with that state's message.
      return new ImmutablePair<Boolean, String>(status.getOverall() == ResourceStatus.DEPLOYED, status.getMessage());
    } catch (TException e) {
      // Thrift failures are wrapped so callers handle only IOException.
      throw new IOException(e.getMessage(), e);
    } catch (InterruptedException e) {
      // Restore the interrupt flag so code further up still sees the interruption, then report it
      // as an IOException.
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while waiting for the deployment of " + file, e);
    } finally {
      // transport is still null if open itself threw, hence the check.
      if (transport != null) {
        transport.close();
      }
    }
  }
}
