package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.flow.flowlet.Field;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Builds a {@link TupleSchema} either from named fields or from types by position.
 */
public class TupleSchemaBuilder {
  private final Map<String, Field> fields = Maps.newHashMap();
  private boolean positional = false;

  public TupleSchemaBuilder add(String name, Class<?> type) {
    // Adding the same name twice keeps the last type.
    fields.put(name, new FieldImpl(name, type));
    return this;
  }

  /**
   * Adds the types as positional fields, named "0", "1", ... as tuples built by position are.
   */
  public TupleSchemaBuilder add(Class<?>... types) {
    // Once set, it stays set: mixing named and positional adds yields a positional schema.
    positional = true;
    for (int i = 0; i < types.length; i++) {
      add(String.valueOf(i), types[i]);
    }
    return this;
  }

  public TupleSchema create() {
    return new TupleSchemaImpl(positional, fields);
  }
}
