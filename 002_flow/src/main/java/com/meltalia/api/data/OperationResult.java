package com.meltalia.api.data;

/**
 * Result of a read; empty when nothing was found.
 */
public class OperationResult<T> {
  private final T value;

  public OperationResult(T value) {
    this.value = value;
  }

  /**
   * A null value counts as empty, so a stored null cannot be told apart from a missing key.
   */
  public boolean isEmpty() {
    return value == null;
  }

  public T getValue() {
    return value;
  }
}
