package com.meltalia.api.data;

import java.util.Map;

/**
 * Direct (not batched) access to the data fabric.
 */
public interface DataFabric {
  /**
   * Reads are not batched, so they do not see writes still collected in the current call.
   */
  OperationResult<byte[]> read(ReadKey read) throws OperationException;

  OperationResult<Map<byte[], byte[]>> read(Read read) throws OperationException;
}
