package com.meltalia.api.data;

/**
 * Adds an amount to the long (8 bytes, big-endian) stored in the default column of a row.
 */
public class Increment implements WriteOperation {
  private final long id = Write.IDS.incrementAndGet();
  private final byte[] row;
  private final long amount;

  /**
   * A negative amount decrements, e.g. a stored 5 plus -2 gives 3.
   */
  public Increment(byte[] row, long amount) {
    this.row = row;
    this.amount = amount;
  }

  public byte[] getRow() {
    return row;
  }

  public long getAmount() {
    return amount;
  }

  @Override
  public long getId() {
    return id;
  }
}
