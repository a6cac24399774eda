package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.flow.flowlet.Field;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * A field of a schema; equal to another field with the same name and type.
 */
public final class FieldImpl implements Field {
  private final String name;
  private final Class<?> type;

  public FieldImpl(String name, Class<?> type) {
    // Name and type are never null, so equals and hashCode need no null checks.
    this.name = Preconditions.checkNotNull(name);
    this.type = Preconditions.checkNotNull(type);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Class<?> getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    // Only FieldImpl instances compare equal; other Field implementations never do.
    if (!(o instanceof FieldImpl)) {
      return false;
    }
    FieldImpl other = (FieldImpl) o;
    return name.equals(other.name) && type.equals(other.type);
  }

  /**
   * Uses the type's name, not the class, so the hash is the same in every run.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(name, type.getName());
  }
}
