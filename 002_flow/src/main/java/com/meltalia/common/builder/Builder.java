package com.meltalia.common.builder;

/**
 * Builds an object of type T.
 */
public interface Builder<T> {
  /**
   * Failure comes as the checked BuilderException, which callers must handle.
   */
  T build() throws BuilderException;
}
