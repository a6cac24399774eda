package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.Tuple;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The tuple implementation. Only the field values are serialized; the operations carried by a
 * tuple are transient and travel as their ids, their results are set back as field values.
 */
public final class TupleImpl implements Tuple {
  private HashMap<String, Object> fields = Maps.newHashMap();
  /**
   * Transient and left out of equals and hashCode, so tuples with the same fields are equal
   * whatever operations they carry.
   */
  private final transient Map<String, WriteOperation> operations = Maps.newHashMap();

  /**
   * Sets a field; a {@link WriteOperation} value is kept as an operation under that name.
   */
  public void set(String name, Object value) {
    // An operation is stored only among the operations, so get(name) returns null for it.
    if (value instanceof WriteOperation) {
      operations.put(name, (WriteOperation) value);
    } else {
      fields.put(name, value);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T get(String name) {
    return (T) fields.get(name);
  }

  @Override
  public Collection<WriteOperation> getOperations() {
    return operations.values();
  }

  public Map<String, WriteOperation> getOperationWithName() {
    // Returns the live map, not a copy; changes show in getOperations.
    return operations;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TupleImpl && fields.equals(((TupleImpl) o).fields);
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("fields", fields).add("operations", operations.keySet())
      .toString();
  }
}
