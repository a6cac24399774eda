/*
 * Context for a query provider instance, built the same way as the flowlet context: a data fabric
 * over the executor and operation context, a dataset registry on that fabric, a logger from the
 * tag and dispatcher, and user metrics. It gathers batch collection clients only until
 * finishInitialization is called; after that, register throws IllegalStateException.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.common.CLogger;
import com.meltalia.api.common.CMetricsIntfc;
import com.meltalia.api.common.LogDispatcher;
import com.meltalia.api.common.LogTag;
import com.meltalia.api.data.BatchCollectionClient;
import com.meltalia.api.data.DataFabric;
import com.meltalia.api.data.DataSetRegistry;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.query.QueryProviderContext;
import com.meltalia.common.metrics.CMetrics;
import com.meltalia.data.DataFabricImpl;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.GenericDataSetRegistry;
import com.google.common.collect.Lists;

import java.util.List;

public class QueryProviderContextImpl implements QueryProviderContext {
  /**
   * getCollectionClients returns this same list object, so later reads see every client registered
   * during initialization.
   */
  List<BatchCollectionClient> collectionClients = Lists.newArrayList();

  OperationContext operationContext;
  DataFabric dataFabric;
  int instanceId;
  DataSetRegistry dataSetRegistry;
  CLogger logger;
  CMetrics userMetrics;

  public QueryProviderContextImpl(OperationExecutor opex,
                            OperationContext context,
                            int instanceId,
                            LogTag tag, LogDispatcher dispatcher,
                            CMetrics userMetrics) {
    this.instanceId = instanceId;
    this.operationContext = context;

    this.dataFabric = new DataFabricImpl(opex, context);

    // The registry is built without an id and is flagged as a query entity before it is stored.
    GenericDataSetRegistry registry = new GenericDataSetRegistry(
        opex, this.dataFabric, this,
        null, context.getAccount(), context.getApplication());
    // The flag is set before the registry is stored in the field, so no getter ever returns it
    // unflagged.
    registry.setEntityIsQuery(true);
    this.dataSetRegistry = registry;

    this.logger = CLogger.getLogger(tag, dispatcher);
    this.userMetrics = userMetrics;
  }

  /**
   * One-way flag: true from construction until finishInitialization.
   */
  private boolean initializing = true;
  public void finishInitialization() {
    this.initializing = false;
  }

  public boolean isInitializing() {
    return this.initializing;
  }

  @Override
  public void register(BatchCollectionClient client) {
    // Any call after finishInitialization fails, even for a client that is already in the list.
    if (isInitializing()) this.collectionClients.add(client);
    else throw new IllegalStateException(
        "Attempt to register a batch collection " +
            "clients after intialization was finished.");
  }

  public List<BatchCollectionClient> getCollectionClients() {
    return this.collectionClients;
  }

  public DataFabric getDataFabric() {
    return dataFabric;
  }

  public OperationContext getOperationContext() {
    return operationContext;
  }

  public int getInstanceId() {
    return instanceId;
  }

  public DataSetRegistry getDataSetRegistry() { return dataSetRegistry; }

  public CLogger getLogger() {
    return this.logger;
  }

  public CMetricsIntfc getMetrics() {
    return this.userMetrics;
  }


}
