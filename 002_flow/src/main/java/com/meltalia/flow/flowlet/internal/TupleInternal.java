package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.data.operation.ttqueue.QueueEntryPointer;

/**
 * Defines an internal representation of the {@link Tuple}. Various information to
 * managing the tuple is attached to it.
 */
public interface TupleInternal {
  /**
   * Returns the message id of message that generated this tuple.
   *
   * If a flowlet has multiple inputs, then the first id of first one is assumed for
   * creation of new tuples..
   *
   * @return messageId, or -1 if none is known.
   */
  long getSourceMessageId();

  /**
   * Appends a message id to list of message ids.
   *
   * @param messageId being added.
   */
  void addMessageId(long messageId);

  /**
   * @return pointer value that is associated with the tuple.
   */
  QueueEntryPointer getPointer();

  /**
   * Sets the pointer associated with an instance of this tuple.
   *
   * @param pointer being set.
   */
  void setPointer(QueueEntryPointer pointer);

  /**
   * @return instance of {@link Tuple}.
   */
  Tuple getTuple();

  /**
   * Gets the tuple instance at the specified location as specific object
   * type.
   *
   * @param index in the tuple, starting with 1.
   * @param <T> Type to cast to.
   * @return an object of type T.
   * @throws ClassCastException thrown when type T cannot be cast to tuple
   *         instance at specified index.
   */
  <T> T at(int index) throws ClassCastException;

}
