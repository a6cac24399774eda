// Stand-in for the data-fabric client's tuple payload format: the operation ids a tuple carries
// (on enqueue) or their results (on dequeue), followed by the serialized tuple.
package com.meltalia.data.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Layout of both payloads: short n; n x {UTF name, long}; int length; tuple bytes.
 */
public final class TupleMetaDataAnnotator {
  /**
   * Field name to a long, and the serialized tuple.
   */
  public abstract static class Payload {
    final Map<String, Long> map = new HashMap<String, Long>();
    private final byte[] serializedTuple;

    Payload(byte[] bytes) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      for (int i = in.readShort(); i > 0; i--) {
        map.put(in.readUTF(), in.readLong());
      }
      int length = in.readInt();
      if (length < 0 || length > in.available()) {
        throw new IOException("Malformed payload.");
      }
      serializedTuple = new byte[length];
      in.readFully(serializedTuple);
    }

    public static byte[] write(Map<String, Long> map, byte[] tuple) throws IOException {
      if (tuple == null) {
        throw new IOException("No serialized tuple to write.");
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(map.size());
      for (Map.Entry<String, Long> entry : map.entrySet()) {
        out.writeUTF(entry.getKey());
        out.writeLong(entry.getValue());
      }
      out.writeInt(tuple.length);
      out.write(tuple);
      out.flush();
      return bytes.toByteArray();
    }

    public byte[] getSerializedTuple() {
      return serializedTuple;
    }
  }

  /**
   * Payload as enqueued: field name to the id of the operation held in that field.
   */
  public static final class EnqueuePayload extends Payload {
    private EnqueuePayload(byte[] bytes) throws IOException {
      super(bytes);
    }

    public static EnqueuePayload read(byte[] bytes) throws IOException {
      return new EnqueuePayload(bytes);
    }

    public Map<String, Long> getOperationIds() {
      return map;
    }
  }

  /**
   * Payload as dequeued: field name to the result of the operation that was held in that field.
   */
  public static final class DequeuePayload extends Payload {
    private DequeuePayload(byte[] bytes) throws IOException {
      super(bytes);
    }

    public static DequeuePayload read(byte[] bytes) throws IOException {
      return new DequeuePayload(bytes);
    }

    public Map<String, Long> getValues() {
      return map;
    }
  }

  private TupleMetaDataAnnotator() {
  }
}
