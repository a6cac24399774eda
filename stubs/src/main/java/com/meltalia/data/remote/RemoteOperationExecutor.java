// Stand-in for the client of a remote data-fabric server: forwards every operation over loopback to
// the one OperationExecutorServer process, so that all processes of a distributed run share one fabric.
package com.meltalia.data.remote;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.data.operation.ClearFabric;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.data.operation.ttqueue.QueueAck;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.io.Closeables;
import org.objenesis.strategy.StdInstantiatorStrategy;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A call sends {context, operation} and gets back {true, result} or {false, error message}, each as
 * a length-prefixed Kryo frame. Connections are pooled, one call at a time on each.
 */
public class RemoteOperationExecutor implements OperationExecutor {
  private final String address;
  private final int port;
  private final Queue<Connection> idle = new ConcurrentLinkedQueue<Connection>();

  public RemoteOperationExecutor() {
    CConfiguration conf = CConfiguration.create();
    address = conf.get("data.opex.server.address", "localhost");
    port = conf.getInt("data.opex.server.port", 15165);
  }

  @Override
  public void execute(OperationContext context, List<WriteOperation> operations) throws OperationException {
    call(context, new ArrayList<WriteOperation>(operations));
  }

  @Override
  public void execute(OperationContext context, QueueEnqueue enqueue) throws OperationException {
    call(context, enqueue);
  }

  @Override
  public void execute(OperationContext context, QueueAck ack) throws OperationException {
    call(context, ack);
  }

  @Override
  public DequeueResult execute(OperationContext context, QueueDequeue dequeue) throws OperationException {
    return (DequeueResult) call(context, dequeue);
  }

  @Override
  @SuppressWarnings("unchecked")
  public OperationResult<byte[]> execute(OperationContext context, ReadKey read) throws OperationException {
    return (OperationResult<byte[]>) call(context, read);
  }

  @Override
  @SuppressWarnings("unchecked")
  public OperationResult<Map<byte[], byte[]>> execute(OperationContext context, Read read) throws OperationException {
    return (OperationResult<Map<byte[], byte[]>>) call(context, read);
  }

  @Override
  public void execute(OperationContext context, ClearFabric clear) throws OperationException {
    call(context, clear);
  }

  private Object call(OperationContext context, Object operation) throws OperationException {
    Connection connection = idle.poll();
    Object[] response;
    try {
      if (connection == null) {
        connection = new Connection(new Socket(address, port));
      }
      connection.write(new Object[] { context, operation });
      response = (Object[]) connection.read();
    } catch (IOException e) {
      Closeables.closeQuietly(connection);
      throw new OperationException("Data fabric at " + address + ":" + port + " failed: " + e.getMessage());
    }
    idle.add(connection);
    if (!(Boolean) response[0]) {
      throw new OperationException((String) response[1]);
    }
    return response[1];
  }

  /**
   * One socket carrying length-prefixed Kryo frames.
   */
  static final class Connection implements Closeable {
    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Kryo kryo = new Kryo();

    Connection(Socket socket) throws IOException {
      this.socket = socket;
      socket.setTcpNoDelay(true);
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
      Kryo.DefaultInstantiatorStrategy strategy = new Kryo.DefaultInstantiatorStrategy();
      strategy.setFallbackInstantiatorStrategy(new StdInstantiatorStrategy());
      kryo.setInstantiatorStrategy(strategy);
    }

    void write(Object object) throws IOException {
      Output output = new Output(4096, -1);
      kryo.writeClassAndObject(output, object);
      out.writeInt(output.position());
      out.write(output.getBuffer(), 0, output.position());
      out.flush();
    }

    Object read() throws IOException {
      byte[] frame = new byte[in.readInt()];
      in.readFully(frame);
      return kryo.readClassAndObject(new Input(frame));
    }

    @Override
    public void close() throws IOException {
      socket.close();
    }
  }
}
