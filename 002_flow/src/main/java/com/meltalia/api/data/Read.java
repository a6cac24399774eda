package com.meltalia.api.data;

/**
 * Reads one column of a key; the result maps the column to its value.
 */
public class Read {
  private final byte[] key;
  private final byte[] column;

  /**
   * The result map holds this column with its value.
   */
  public Read(byte[] key, byte[] column) {
    this.key = key;
    this.column = column;
  }

  public byte[] getKey() {
    return key;
  }

  public byte[] getColumn() {
    return column;
  }
}
