package com.meltalia.api.flow.flowlet;

/**
 * A field of a tuple schema.
 */
public interface Field {
  public String getName();

  /**
   * Values of this field must be instances of this type.
   */
  public Class<?> getType();
}
