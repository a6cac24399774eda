package com.meltalia.api.flow.flowlet;

import com.meltalia.api.data.WriteOperation;

import java.util.Collection;

/**
 * An immutable set of named values, with the operations enqueued along with it.
 */
public interface Tuple {
  /**
   * @return the value of the field, null if there is none.
   */
  public <T> T get(String name);

  /**
   * Write operations carried with the tuple, kept apart from its field values.
   */
  public Collection<WriteOperation> getOperations();
}
