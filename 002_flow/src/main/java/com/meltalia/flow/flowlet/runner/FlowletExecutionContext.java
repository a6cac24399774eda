/*
 * Holds what a running flowlet instance needs: ids, stream URIs, configuration, operation
 * executor, class loader, queue producer and consumer, metrics and an in-flight request counter.
 * The constructor builds a default consumer and producer, and setFlowIdentifier and
 * setQueueConsumerCount replace them, so queue objects fetched before configuration ends may be
 * outdated. Metric group names come from the identifier, run id, flowlet id and instance id, so
 * the run and instance ids must be set before setFlowIdentifier.
 */
package com.meltalia.flow.flowlet.runner;

import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.metrics.CMetrics;
import com.meltalia.common.metrics.MetricType;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueConfig;
import com.meltalia.data.operation.ttqueue.QueueConsumer;
import com.meltalia.data.operation.ttqueue.QueuePartitioner;
import com.meltalia.data.operation.ttqueue.QueueProducer;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class contains all that's needed by flowlet in a given context.
 */
public final class FlowletExecutionContext {

  private final String flowId;
  private final String flowletId;
  private String runId;
  private int instanceId;
  private final boolean asyncMode;
  private ImmutableMap<String, URI> inputStreamURIs;
  private ImmutableMap<String, URI> outputStreamURIs;

  private boolean isSource;
  private FlowIdentifier identifier;


  private QueueProducer queueProducer;
  private QueueConsumer queueConsumer;
  private QueueConfig queueConfig;
  private CConfiguration conf;
  private OperationExecutor executor = null;
  /**
   * Atomic, so the increment and decrement calls and the runner's drain polling can run on
   * different threads.
   */
  private AtomicInteger inflightRequests = new AtomicInteger();
  private CMetrics cMetrics = null;
  private JarClassLoader classLoader;

  private CMetrics userMetrics;

  public FlowletExecutionContext(String flowId, String flowletId, boolean asyncMode) {
    this.flowId = flowId;
    this.flowletId = flowletId;
    this.asyncMode = asyncMode;
    this.outputStreamURIs = null;
    this.inputStreamURIs = null;
    this.isSource = false;
    this.identifier = null;
    this.instanceId = 0;
    // Uses random partitioning; the boolean flag is the inverse of asyncMode.
    this.queueConfig = new QueueConfig(QueuePartitioner.PartitionerType.RANDOM, !asyncMode);
    // The hash of the flowlet and flow names is deterministic, so every instance of the same
    // flowlet in a flow computes the same group id.
    int groupId = 100000 + Objects.hashCode(flowletId, flowId);
    this.runId = "NORID";
    // Until setQueueConsumerCount runs, the consumer is instance 0 of a group of size 1, and its
    // metrics group is null because no identifier is set yet.
    this.queueConsumer = new QueueConsumer(0, groupId, 1, getCMetricsGroup());
    this.queueProducer = new QueueProducer(getCMetricsGroup());
  }

  public void setQueueConsumerCount(int instanceId, int groupSize) {
    // Default group id (Queue Reader groupId) is set to flow + flowlet name & hashcode.
    int groupId = 100000 + Objects.hashCode(flowletId, flowId);
    // The group id is recomputed exactly as in the constructor, so resizing changes only the
    // instance index and group size, for example instance 2 of 3.
    this.queueConsumer = new QueueConsumer(instanceId, groupId, groupSize, getCMetricsGroup());
  }

  public int getInFlightRequests() {
    return inflightRequests.get();
  }
  public void incrementInFlightRequests() { inflightRequests.incrementAndGet(); }
  public void decrementInFlightRequests() { inflightRequests.decrementAndGet(); }

  public int getInstanceId() {
    return instanceId;
  }

  public void setInstanceId(int instanceId) {
    this.instanceId = instanceId;
  }

  public String getRunId() {
    return runId;
  }

  public void setRunId(String runId) {
    this.runId = runId;
  }

  public void setOperationExecutor(OperationExecutor executor) {
    this.executor = executor;
  }

  public OperationExecutor getOperationExecutor() {
    return this.executor;
  }

  public void setConfiguration(CConfiguration conf) {
    this.conf = conf;
  }

  public CConfiguration getConfiguration() {
    return this.conf;
  }

  public void setFlowIdentifier(FlowIdentifier identifier) {
    this.identifier = identifier;
    // Both queue objects are rebuilt with the same instance, group id and size, so they now get a
    // non-null metrics group.
    this.queueConsumer = new QueueConsumer(queueConsumer.getInstanceId(),
        queueConsumer.getGroupId(), queueConsumer.getGroupSize(), getCMetricsGroup());
    this.queueProducer = new QueueProducer(getCMetricsGroup());
  }

  public FlowIdentifier getFlowIdentifier() {
    return this.identifier;
  }

  public void setSource(boolean isSource) {
    this.isSource = isSource;
  }

  public boolean isSource()  {
    return isSource;
  }

  private String getCMetricsGroup() {
    if (identifier == null) {
      return null;
    }
    // With account a, application b, flow c, run r1, flowlet f and instance 0, this gives
    // "a.b.c.r1.f.0"; it stays null until an identifier is set.
    return String.format("%s.%s.%s.%s.%s.%d",
        getFlowIdentifier().getAccountId(), getFlowIdentifier().getApplicationId(),
        getFlowIdentifier().getFlowId(), getRunId(),
        getFlowletId(), getInstanceId());
  }

  public CMetrics getMetrics() {
    // Created on the first call and then kept, so its group is whatever identifier, run id and
    // instance id exist at that first call.
    if (cMetrics == null) {
      cMetrics = new CMetrics(MetricType.FlowSystem, getCMetricsGroup());
    }
    return cMetrics;
  }

  public CMetrics getUserMetrics() {
    if (userMetrics == null) {
      userMetrics = new CMetrics(MetricType.FlowUser, getCMetricsGroup());
    }
    return userMetrics;
  }

  public String getFlowId() {
    return this.flowId;
  }

  public String getFlowletId() {
    return this.flowletId;
  }

  public void setInputStreamURIs(Map<String, URI> inputStreamURIs) {
    // copyOf takes a snapshot, so later changes to the caller's map are not seen; a null map, key
    // or value throws.
    this.inputStreamURIs = ImmutableMap.copyOf(inputStreamURIs);
  }

  public ImmutableMap<String, URI> getInputStreamURIs() {
    return inputStreamURIs;
  }

  public void setOutputStreamURIs(Map<String, URI> outputStreamURIs) {
    this.outputStreamURIs = ImmutableMap.copyOf(outputStreamURIs);
  }

  public ImmutableMap<String, URI> getOutputStreamURIs() {
    return outputStreamURIs;
  }

  public boolean isAsync() {
    return asyncMode;
  }

  public QueueConsumer getQueueConsumer() {
    return queueConsumer;
  }

  public QueueProducer getQueueProducer()   {
    return queueProducer;
  }

  public QueueConfig getQueueConfig()   {
    return queueConfig;
  }

  /**
   * Returns the class loader.
   */
  public JarClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Sets the class loader.
   * @param classLoader the class loader used to load the flowlet classes
   */
  public void setClassLoader(final JarClassLoader classLoader) {
    this.classLoader = classLoader;
  }
}
