// Stand-in for the remote data-fabric server: one process hosting the in-memory OperationExecutor,
// serving RemoteOperationExecutor clients (FAR service, flow manager, flow and flowlet processes).
package com.meltalia.data.remote;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.data.operation.ClearFabric;
import com.meltalia.data.operation.executor.InMemoryOperationExecutor;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueAck;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.google.common.io.Closeables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on data.opex.server.address:data.opex.server.port; each connection is served on its own
 * thread against the one executor.
 */
public class OperationExecutorServer {
  private static final Logger LOG = LoggerFactory.getLogger(OperationExecutorServer.class);

  private final OperationExecutor executor = new InMemoryOperationExecutor();

  private void serve(RemoteOperationExecutor.Connection connection) {
    try {
      while (true) {
        Object[] request = (Object[]) connection.read();
        connection.write(execute((OperationContext) request[0], request[1]));
      }
    } catch (EOFException e) {
      LOG.debug("Client closed its connection.");
    } catch (Exception e) {
      LOG.warn("Connection failed. Reason : {}", e.getMessage());
    } finally {
      Closeables.closeQuietly(connection);
    }
  }

  @SuppressWarnings("unchecked")
  private Object[] execute(OperationContext context, Object operation) {
    try {
      Object result = null;
      if (operation instanceof List) {
        executor.execute(context, (List<WriteOperation>) operation);
      } else if (operation instanceof QueueEnqueue) {
        executor.execute(context, (QueueEnqueue) operation);
      } else if (operation instanceof QueueAck) {
        executor.execute(context, (QueueAck) operation);
      } else if (operation instanceof QueueDequeue) {
        result = executor.execute(context, (QueueDequeue) operation);
      } else if (operation instanceof ReadKey) {
        result = executor.execute(context, (ReadKey) operation);
      } else if (operation instanceof Read) {
        result = executor.execute(context, (Read) operation);
      } else {
        executor.execute(context, (ClearFabric) operation);
      }
      return new Object[] { true, result };
    } catch (Exception e) {
      return new Object[] { false, String.valueOf(e.getMessage()) };
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length != 0) {
      System.err.println("Usage: " + OperationExecutorServer.class.getName());
      System.err.println("  Listens on data.opex.server.address and data.opex.server.port of the settings.");
      System.exit(1);
    }
    CConfiguration conf = CConfiguration.create();
    String address = conf.get("data.opex.server.address", "localhost");
    int port = conf.getInt("data.opex.server.port", 15165);
    final OperationExecutorServer server = new OperationExecutorServer();
    ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(address));
    LOG.info("Data fabric server listening on {}:{}", address, port);
    ExecutorService pool = Executors.newCachedThreadPool();
    while (true) {
      final Socket client = socket.accept();
      final RemoteOperationExecutor.Connection connection = new RemoteOperationExecutor.Connection(client);
      pool.execute(new Runnable() {
        @Override
        public void run() {
          server.serve(connection);
        }
      });
    }
  }
}
