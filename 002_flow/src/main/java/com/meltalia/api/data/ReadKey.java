package com.meltalia.api.data;

/**
 * Reads the value of a key's default column.
 */
public class ReadKey {
  private final byte[] key;

  /**
   * Reads the default column, the one Write uses when no column is given.
   */
  public ReadKey(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return key;
  }
}
