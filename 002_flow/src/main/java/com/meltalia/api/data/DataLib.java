package com.meltalia.api.data;

/**
 * Base of data sets. Reads go to the data fabric, writes to the collector of the current call.
 */
public abstract class DataLib implements BatchCollectionClient {
  private final String dataSetId;
  private final String dataSetType;

  /** Set by the DataSetRegistry by reflection, under this name. */
  protected DataFabric dataFabric;

  /**
   * Null until setCollector is called; each call replaces it.
   */
  protected BatchCollector collector;

  /**
   * The id and the type are fixed for the life of the data set.
   */
  protected DataLib(String dataSetId, String dataSetType) {
    this.dataSetId = dataSetId;
    this.dataSetType = dataSetType;
  }

  public String getDataSetId() {
    return dataSetId;
  }

  public String getDataSetType() {
    return dataSetType;
  }

  @Override
  public void setCollector(BatchCollector collector) {
    this.collector = collector;
  }
}
