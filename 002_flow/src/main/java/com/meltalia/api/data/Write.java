package com.meltalia.api.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Writes a value under a key, in the key's default column or in a given column.
 */
public class Write implements WriteOperation {
  /** Source of the ids of all data operations of this package. */
  static final AtomicLong IDS = new AtomicLong();

  /**
   * Ids start at 1; incrementAndGet keeps them distinct even when operations are built
   * concurrently.
   */
  private final long id = IDS.incrementAndGet();
  private final byte[] key;
  private final byte[] column;
  private final byte[] value;

  /**
   * A null column means the key's default column.
   */
  public Write(byte[] key, byte[] value) {
    this(key, null, value);
  }

  public Write(byte[] key, byte[] column, byte[] value) {
    this.key = key;
    this.column = column;
    this.value = value;
  }

  public byte[] getKey() {
    return key;
  }

  /** @return the column, null for the key's default column. */
  public byte[] getColumn() {
    return column;
  }

  public byte[] getValue() {
    return value;
  }

  @Override
  public long getId() {
    return id;
  }
}
