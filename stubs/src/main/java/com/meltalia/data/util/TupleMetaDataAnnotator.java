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
   * Payload as enqueued: field name to the id of the operation held in that field.
   */
  public static final class EnqueuePayload {
    private final Map<String, Long> operationIds;
    private final byte[] serializedTuple;

    private EnqueuePayload(Map<String, Long> operationIds, byte[] serializedTuple) {
      this.operationIds = operationIds;
      this.serializedTuple = serializedTuple;
    }

    public static byte[] write(Map<String, Long> operationIds, byte[] tuple) throws IOException {
      return TupleMetaDataAnnotator.write(operationIds, tuple);
    }

    public static EnqueuePayload read(byte[] bytes) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      return new EnqueuePayload(readMap(in), readTuple(in));
    }

    public Map<String, Long> getOperationIds() {
      return operationIds;
    }

    public byte[] getSerializedTuple() {
      return serializedTuple;
    }
  }

  /**
   * Payload as dequeued: field name to the result of the operation that was held in that field.
   */
  public static final class DequeuePayload {
    private final Map<String, Long> values;
    private final byte[] serializedTuple;

    private DequeuePayload(Map<String, Long> values, byte[] serializedTuple) {
      this.values = values;
      this.serializedTuple = serializedTuple;
    }

    public static byte[] write(Map<String, Long> values, byte[] tuple) throws IOException {
      return TupleMetaDataAnnotator.write(values, tuple);
    }

    public static DequeuePayload read(byte[] bytes) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
      return new DequeuePayload(readMap(in), readTuple(in));
    }

    public Map<String, Long> getValues() {
      return values;
    }

    public byte[] getSerializedTuple() {
      return serializedTuple;
    }
  }

  private static byte[] write(Map<String, Long> map, byte[] tuple) throws IOException {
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

  private static Map<String, Long> readMap(DataInputStream in) throws IOException {
    Map<String, Long> map = new HashMap<String, Long>();
    for (int i = in.readShort(); i > 0; i--) {
      map.put(in.readUTF(), in.readLong());
    }
    return map;
  }

  private static byte[] readTuple(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0 || length > in.available()) {
      throw new IOException("Malformed payload.");
    }
    byte[] tuple = new byte[length];
    in.readFully(tuple);
    return tuple;
  }

  private TupleMetaDataAnnotator() {
  }
}
