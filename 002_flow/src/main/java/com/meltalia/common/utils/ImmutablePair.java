/*
 * Holds two possibly-null values; equality and hash code come from both values, so a pair works as
 * a map key whenever its values do.
 */
package com.meltalia.common.utils;

import com.google.common.base.Objects;

/**
 * An immutable pair of values, compared by value.
 */
public final class ImmutablePair<A, B> {
  private final A first;
  private final B second;

  public ImmutablePair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public B getSecond() {
    return second;
  }

  @Override
  public boolean equals(Object o) {
    // The instanceof test ignores type arguments, so pairs of different declared types are equal
    // when their values are.
    if (!(o instanceof ImmutablePair)) {
      return false;
    }
    ImmutablePair<?, ?> other = (ImmutablePair<?, ?>) o;
    return Objects.equal(first, other.first) && Objects.equal(second, other.second);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(first, second);
  }

  @Override
  public String toString() {
    // For first "a" and second 1 this gives "(a, 1)".
    return "(" + first + ", " + second + ")";
  }
}
