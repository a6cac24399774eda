package com.meltalia.api.data;

/**
 * Registers data sets; a registered DataLib gets the data fabric and the batch collector.
 */
public interface DataSetRegistry {
  /**
   * Returns the DataLib once its data fabric and collector are set.
   */
  DataLib registerDataSet(DataLib dataLib);
}
