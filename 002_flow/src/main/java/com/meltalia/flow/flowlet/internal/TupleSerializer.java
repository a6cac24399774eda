package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.builders.TupleImpl;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.data.util.TupleMetaDataAnnotator;
import com.meltalia.flow.flowlet.annotation.TupleSerializable;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes and deserializes {@link com.meltalia.api.flow.flowlet.Tuple}s using Kryo.
 */
public final class TupleSerializer {

  /**
   * Logger.
   */
  private static final Logger Log = LoggerFactory.getLogger(TupleSerializer.class);

  /**
   * Instance of {@link com.esotericsoftware.kryo.Kryo}.
   */
  private final Kryo kryo;

  /**
   * Whether annotated fields of registered classes are registered too.
   */
  private final boolean recursive;

  /**
   * Class loader handed to Kryo; may be null.
   */
  private final ClassLoader loader;

  /**
   * Classes whose annotated fields were already walked, so cycles end.
   */
  private final Set<Class> walked = new HashSet<Class>();

  /**
   * The one-argument constructors create a new Kryo; the three-argument form lets a caller share
   * or preconfigure one.
   */
  public TupleSerializer(boolean recursive) {
    this(new Kryo(), recursive, null);
  }

  public TupleSerializer(boolean recursive, ClassLoader loader) {
    this(new Kryo(), recursive, loader);
  }

  public TupleSerializer(Kryo kryo, boolean recursive, ClassLoader loader) {
    this.kryo = kryo;
    this.recursive = recursive;
    this.loader = loader;
    // init runs after the loader field is set, because it reads loader to configure Kryo.
    init();
  }

  /**
   * Registers few classes to the serializer.
   */
  private void init() {
    // Kryo assigns registration ids in call order, so both ends must register the same classes in
    // the same order to read each other's bytes.
    kryo.register(HashMap.class);
    kryo.register(ArrayList.class);
    kryo.register(TupleImpl.class);
    kryo.register(HashSet.class);

    kryo.register(Byte.class);
    kryo.register(byte[].class);
    kryo.register(float[].class);
    kryo.register(String[].class);
    kryo.register(double[].class);
    kryo.register(short[].class);
    kryo.register(long[].class);
    kryo.register(LinkedList.class);
    kryo.register(LinkedHashSet.class);
    kryo.register(ArrayList.class);
    kryo.register(BitSet.class);
    kryo.register(Date.class);
    kryo.register(LinkedHashSet.class);
    kryo.register(Stack.class);
    kryo.register(TreeMap.class);
    kryo.register(TreeSet.class);
    kryo.register(Vector.class);
    kryo.register(WeakHashMap.class);
    kryo.register(Hashtable.class);
    kryo.register(IdentityHashMap.class);

    kryo.register(URI.class);

    // A null loader leaves Kryo's own class loader in place.
    if(loader != null) {
      kryo.setClassLoader(loader);
    }
  }

  /**
   * Registers a class to be used for serialization and deserialization. If
   * recursive flag is on the class hierarchy, it's also resolved and discovered.
   * <p>
   *   When recursive flag is set to true, it uses the custom annotation
   *   {@code @TupleSerializable} for discovering other classes that need to be registered.
   * </p>
   * @param clazz to be registered for serialization.
   * @return An instance of serializable to allow chaining of register method.
   */
  public TupleSerializer register(Class clazz) {
    // This is true when clazz is TupleInternal or one of its supertypes (such as Object), and such
    // classes are skipped.
    if(clazz.isAssignableFrom(TupleInternal.class)) {
      return this;
    }

    // Registers only classes Kryo has no serializer for yet, so repeated calls do not register
    // twice.
    Serializer serializer = kryo.getSerializer(clazz);
      if(serializer == null) {
        kryo.register(clazz);
      }
    Log.trace("Registered class {}.", clazz.getCanonicalName());

    // If recursive is not required, then we can short-ciruit the method and return
    // at this point. A class already walked is not walked again.
    if(!recursive || !walked.add(clazz)) {
      return this;
    }

    // Walks the class and every superclass, since annotated fields may be declared on a parent.
    do {
      for(Field field : clazz.getDeclaredFields()) {
        TupleSerializable tupleSerializable
          = field.getAnnotation(TupleSerializable.class);
        if(tupleSerializable != null) {
          Class[] registeredClasses = tupleSerializable.type();
          for(Class registeredClass : registeredClasses) {
            // A null entry in the annotation's type list means the field's declared type is
            // registered instead.
            if(registeredClass != null) {
              register(registeredClass);
            } else {
              register(field.getType());
            }
          }
        }
      }
    } while(null != (clazz = clazz.getSuperclass()));

    return this;
  }

  /**
   * Serializes an instance of {@link com.meltalia.api.flow.flowlet.Tuple} into a byte array.
   *
   * @param tuple instance of {@link com.meltalia.api.flow.flowlet.Tuple} to be serialized.
   * @return the serialized bytes; null if writing or packaging the payload failed.
   */
  public byte[] serialize(Tuple tuple) {
    // Now, let's serialize the operations
    TupleImpl impl = (TupleImpl)tuple;
    // Operation ids are collected by name before writing, then stored beside the tuple bytes so
    // deserialize can restore them.
    Map<String, WriteOperation> tupleOperations = impl.getOperationWithName();
    Map<String, Long> operationIds = Maps.newHashMap();
    for(Map.Entry<String, WriteOperation> tupleOperation : tupleOperations.entrySet()) {
      operationIds.put(tupleOperation.getKey(), tupleOperation.getValue().getId());
    }

    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    // Output buffer of 1048576 bytes (1 MiB); a tuple that does not fit is not written whole by
    // this buffer.
    Output output = new Output(outStream, 1048576);
    byte[] bytes = null;
    try {
      kryo.writeObject(output, tuple);
      output.flush();
      bytes = outStream.toByteArray();
    } catch (Exception e) {
      Log.warn("Failed to serialize tuple {}", e.getMessage());
      Log.debug(StackTraceUtil.toStringStackTrace(e));
      return null;
    }

    // Package with TupleMetaData
    byte[] data = null;
    try {
      data = TupleMetaDataAnnotator.EnqueuePayload.write(operationIds, bytes);
    } catch (IOException e) {
      Log.warn("Failed to serialize tuple {}", e.getMessage());
      Log.debug(StackTraceUtil.toStringStackTrace(e));
    }
    // Null when writing the tuple or packaging it failed.
    return data;
  }

  /**
   * Deserializes the byte message appropriate instance of {@link com.meltalia.api.flow.flowlet.Tuple}.
   *
   * @param bytes is input message that needs to be deserialized into appropriate {@link com.meltalia.api.flow.flowlet.Tuple}
   *        instance.
   * @return instance of tuple if deserialization was successful; otherwise null.
   */
  public Tuple deserialize(byte[] bytes) {
    TupleImpl tuple = null;

    try {
      // We need to first deserialize pipeline metadata and the
      // tuple.
      TupleMetaDataAnnotator.DequeuePayload dequeuePayload = null;
      dequeuePayload = TupleMetaDataAnnotator.DequeuePayload.read(bytes);

      Map<String, Long> values = dequeuePayload.getValues();
      ByteArrayInputStream inputStream
        = new ByteArrayInputStream(dequeuePayload.getSerializedTuple());
      // Same 1 MiB buffer size as the Output used in serialize.
      Input input = new Input(inputStream, 1048576);
      tuple = kryo.readObject(input, TupleImpl.class);

      // Each stored operation id is written back into the tuple under its operation name.
      for(Map.Entry<String, Long> value : values.entrySet()) {
        tuple.set(value.getKey(), value.getValue());
      }

    } catch (Exception e) {
      Log.debug(StackTraceUtil.toStringStackTrace(e));
      // Any failure, including malformed bytes, is logged and the method returns null rather than
      // throwing.
      Log.warn("Failed to deserialize tuple {}", e.getMessage());
    }

    return tuple;
  }
}
