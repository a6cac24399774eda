package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Event;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes an Event instance to byte arrays and vice versa.
 */
public final class EventSerializer {
  /**
   * Not thread-safe: the Kryo instance and the I/O buffers are shared fields, so each thread needs
   * its own serializer.
   */
  private static final Logger LOG
    = LoggerFactory.getLogger(EventSerializer.class);

  private final Kryo kryo = new Kryo();
  /**
   * Buffer of 1024 * 1024 = 1,048,576 bytes, reused for every call.
   */
  private final Output output = new Output(1024 * 1024);
  private final Input input = new Input(1024*1024);


  /**
   * Constructor.
   */
  public EventSerializer() {
    // The registration order sets Kryo class ids, so the reader must register the same classes in
    // the same order as the writer.
    kryo.register(byte[].class);
    kryo.register(HashMap.class);
    kryo.register(EventImpl.class);

  }

  /**
   * @param event Object to be serialized to a byte array.
   * @return Serialized Object object.
   */
  public byte[] serialize(Event event) {
    // Any Event other than EventImpl is rejected with null instead of an exception.
    if(!(event instanceof EventImpl)) {
      return null;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    // Points the shared Output at a fresh stream, so bytes from one call never leak into the next.
    output.setOutputStream(bos);
    byte[] buffer = null;
    try {
      kryo.writeObject(output, event);
      // Without the flush, buffered bytes would be missing from toByteArray().
      output.flush();
      buffer = bos.toByteArray();
    } catch (Exception e) {
      // On failure the result is null; callers must check for it.
      LOG.warn("Failed to serialize event. Reason : {}", e.getMessage());
    }
    return buffer;
  }

  /**
   * @param buffer Byte array to be deserialized.
   * @return Deserialized Object instance.
   */
  public Event deserialize(byte[] buffer) {
    Event event = null;
    // A null buffer throws here, outside the try block, rather than returning null.
    ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
    input.setInputStream(bis);
    try {
      event = kryo.readObject(input, EventImpl.class);
    } catch (Exception e) {
      // A failed read is logged and returns null instead of throwing.
      LOG.warn("Failed to deserialize event. Reason : {}", e.getMessage());
    }
    return event;
  }
}
