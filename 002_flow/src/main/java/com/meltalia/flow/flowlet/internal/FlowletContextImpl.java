/*
 * Per-instance context handed to a flowlet. The constructor wires a data fabric over the operation
 * executor and context, a dataset registry bound to that fabric and to this context, a logger and
 * user metrics. Batch collection clients can be registered only while the context is initializing.
 * Once finishInitialization is called, register throws, and the gathered list can still be read
 * back.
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
import com.meltalia.api.flow.flowlet.FlowletContext;
import com.meltalia.common.metrics.CMetrics;
import com.meltalia.data.DataFabricImpl;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.GenericDataSetRegistry;
import com.google.common.collect.Lists;

import java.util.List;

public class FlowletContextImpl implements FlowletContext {
  /**
   * Filled by register during initialization; getCollectionClients hands out this same list, not a
   * copy.
   */
  List<BatchCollectionClient> collectionClients = Lists.newArrayList();

  OperationContext operationContext;
  DataFabric dataFabric;
  int instanceId;
  DataSetRegistry dataSetRegistry;
  CLogger logger;
  CMetrics userMetrics;

  public FlowletContextImpl(OperationExecutor opex,
                            OperationContext context,
                            int instanceId,
                            String id,
                            LogTag tag, LogDispatcher dispatcher,
                            CMetrics userMetrics) {
    this.instanceId = instanceId;
    this.operationContext = context;

    // The fabric must exist before the registry, which is built on top of it.
    this.dataFabric = new DataFabricImpl(opex, context);

    // The registry gets this context, the flowlet id, and the account and application taken from
    // the operation context.
    this.dataSetRegistry =
      new GenericDataSetRegistry(opex, this.dataFabric,
                                 this, id,
                                 context.getAccount(),
                                 context.getApplication());

    this.logger = CLogger.getLogger(tag, dispatcher);
    this.userMetrics = userMetrics;
  }

  /**
   * Starts true; finishInitialization flips it once and nothing sets it back, so registration is a
   * one-way window.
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
    // Example: two register calls before finishInitialization add two clients; a third call after
    // it throws IllegalStateException and the list stays at two.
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

  public DataSetRegistry getDataSetRegistry() {
    return dataSetRegistry;
  }

  public OperationContext getOperationContext() {
    return operationContext;
  }

  public int getInstanceId() {
    return instanceId;
  }

  public CLogger getLogger() {
    return this.logger;
  }

  public CMetricsIntfc getMetrics() {
    return this.userMetrics;
  }
}
