package com.meltalia.api.data;

/**
 * Deletes a key with all its columns.
 */
public class Delete implements WriteOperation {
  /**
   * The id comes from the shared Write.IDS counter, so it is unique across all operation types.
   */
  private final long id = Write.IDS.incrementAndGet();
  private final byte[] key;

  public Delete(byte[] key) {
    this.key = key;
  }

  public byte[] getKey() {
    return key;
  }

  @Override
  public long getId() {
    return id;
  }
}
