package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.flow.flowlet.Field;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.google.common.collect.ImmutableSortedMap;

import java.util.List;
import java.util.Map;

/**
 * Immutable schema built by {@link TupleSchemaBuilder}. Two schemas are equal when both are
 * positional or both named, and they have the same type under each field name.
 */
final class TupleSchemaImpl implements TupleSchema {
  private final boolean positional;
  private final ImmutableSortedMap<String, Field> fields;

  TupleSchemaImpl(boolean positional, Map<String, Field> fields) {
    this.positional = positional;
    // Copied and sorted by name as strings, so twelve positional fields come out as 0, 1, 10, 11,
    // 2, and so on.
    this.fields = ImmutableSortedMap.copyOf(fields);
  }

  @Override
  public List<Field> getFields() {
    return fields.values().asList();
  }

  @Override
  public int size() {
    return fields.size();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TupleSchemaImpl)) {
      return false;
    }
    TupleSchemaImpl other = (TupleSchemaImpl) o;
    // Field equality covers name and type, so the same names with different types differ.
    return positional == other.positional && fields.equals(other.fields);
  }

  /**
   * Hashes the fields in name order, so swapping types between fields changes the hash.
   */
  @Override
  public int hashCode() {
    return 31 * getFields().hashCode() + (positional ? 1 : 0);
  }
}
