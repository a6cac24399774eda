package com.meltalia.api.flow.flowlet;

import com.meltalia.api.data.BatchCollectionRegistry;
import com.meltalia.api.data.DataFabric;

/**
 * Context of a running flowlet instance.
 */
public interface FlowletContext extends BatchCollectionRegistry {
  /**
   * The data fabric available to this running flowlet instance.
   */
  public DataFabric getDataFabric();
}
