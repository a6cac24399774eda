package com.meltalia.api.data;

/**
 * An operation that changes the data fabric; a batch of them is applied all or nothing.
 */
public interface WriteOperation {
  /**
   * @return id unique to this operation instance.
   */
  long getId();
}
