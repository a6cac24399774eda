package com.meltalia.common.serializer;

import com.google.common.base.Charsets;
import com.google.gson.Gson;

/**
 * Serializes objects to and from UTF-8 JSON bytes.
 */
public class JSONSerializer<T> {
  private final Gson gson = new Gson();

  /**
   * Serializes the object as its runtime class.
   */
  public byte[] serialize(T object) {
    return gson.toJson(object).getBytes(Charsets.UTF_8);
  }

  public T deserialize(byte[] data, Class<T> clazz) {
    // Decodes as UTF-8 to match serialize; clazz gives the type, since T is erased.
    return gson.fromJson(new String(data, Charsets.UTF_8), clazz);
  }
}
