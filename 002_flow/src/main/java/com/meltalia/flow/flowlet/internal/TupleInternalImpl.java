package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.builders.TupleImpl;
import com.meltalia.data.operation.ttqueue.QueueEntryPointer;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Defintion and implementation if {@link TupleInternal}.
 */
public class TupleInternalImpl implements TupleInternal {
  /**
   * Message Ids that generated the tuple.
   */
  private final List<Long> messageIds;

  /**
   * Pointer in the queue associated with this tuple.
   */
  private transient QueueEntryPointer pointer;

  /**
   * Tuple associated with this internal representation.
   */
  private final Tuple tuple;

  /**
   * Default constructor for constructing an instance of this class.
   */
  public TupleInternalImpl() {
    // Wraps a fresh empty TupleImpl, so getTuple never returns null for this constructor.
    this(new TupleImpl());
  }

  /**
   * Constructor for constructing an instance of this class.
   *
   * @param tuple to associated with this class.
   */
  public TupleInternalImpl(Tuple tuple) {
    this.tuple = tuple;
    this.messageIds = Lists.newArrayList();
    // The pointer is transient, so it is lost when the object is serialized and must be set again
    // afterwards.
    this.pointer = null;
  }

  /**
   * Returns the message id of message that generated this tuple.
   */
  @Override
  public long getSourceMessageId() {
    // With no message ids recorded, -1 is returned; otherwise the first id added is the source.
    long id = -1L;
    if(messageIds.size() > 0) {
      id = messageIds.get(0);
    }
    return id;
  }

  /**
   * Appends a message id to list of message ids.
   *
   * @param messageId being added.
   */
  @Override
  public void addMessageId(long messageId) {
    messageIds.add(messageId);
  }

  /**
   * @return pointer associated with the message.
   */
  @Override
  public QueueEntryPointer getPointer() {
    return pointer;
  }

  /**
   * @param pointer Pointer to message
   */
  @Override
  public void setPointer(QueueEntryPointer pointer) {
    this.pointer = pointer;
  }

  /**
   * @return instance of internal object representing the tuple.
   */
  @Override
  public Tuple getTuple() {
    return tuple;
  }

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
  @Override
  public <T> T at(int index) throws ClassCastException {
    // Index is 1-based and the tuple is keyed by a zero-based string, so at(1) reads field "0".
    // The cast is unchecked, so a wrong T surfaces as ClassCastException where the value is used.
    return (T)tuple.get(String.valueOf(index - 1));
  }
}
