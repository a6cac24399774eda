package com.meltalia.flow.manager.server.internal;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.serializer.JSONSerializer;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowStateManagement;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ZookeeperPaths;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.manager.server.FlowServiceHandler;
import com.meltalia.flow.manager.stubs.ActiveFlow;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.netflix.curator.framework.CuratorFramework;

import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.Records;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract flow service provides basic methods to access ZooKeeper and also
 * provides an executor service to perform asynchronous tasks.
 */
public abstract class AbstractFlowServiceHandler implements FlowServiceHandler {
  // handle to logger for logging messages
  private static final Logger LOG = LoggerFactory.getLogger(AbstractFlowServiceHandler.class);

  // Handle to ZooKeeper client
  private final CuratorFramework client;

  // Handle to configuration handler
  private final CConfiguration conf;

  // Instrance of ZooKeeper helper handler
  private final FlowZKHandler zkHandler;

  // Instance of executor service handler
  private final ExecutorService service;

  public AbstractFlowServiceHandler(final CuratorFramework client, final CConfiguration conf,
                                    final ExecutorService service) {
    this.client = client;
    this.conf = conf;
    this.service = service;
    // Every ZooKeeper read and write in this class goes through this handler, built from the same
    // client and configuration.
    this.zkHandler = new FlowZKHandler(conf, client);
    LOG.info("Starting node flow service handler ...");
  }

  /**
   * Returns an instance of flow zookeeper handler.
   *
   * @return instance of {@See FlowZKHandler}
   */
  protected final FlowZKHandler getFlowZKHandler() {
    return zkHandler;
  }

  /**
   * Returns an instance of CConfiguration
   *
   * @return instance of {@See CConfiguration}
   */
  protected final CConfiguration getConf() {
    return conf;
  }

  /**
   * Returns an instance of executor service.
   *
   * @return instance of {@See ExecutorService}
   */
  protected final ExecutorService getExecutorService() {
    return service;
  }

  /**
   * Generates a unique runId (UUID). This is referred by user for any further purpose.
   *
   * @return new runid
   */
  protected final RunIdentifier createRunId() {
    // Random UUID, so each call yields a new run id, even for the same flow.
    return new RunIdentifier(UUID.randomUUID().toString());
  }

  /**
   * Changes the given identifier in place. Later path lookups on that object use the version
   * stored in ZooKeeper.
   */
  protected final void setVersionToLatest(FlowIdentifier identifier) {
    int version = getFlowZKHandler().getVersion(identifier);
    identifier.setVersion(version);
  }

  /**
   * Based on the flow's state, indicates if the flow is in running state.
   * <p/>
   * @return true if flow is running, otherwise - false
   */
  protected final boolean isFlowRunning(FlowIdentifier identifier) {
    // Only STOPPED, DEPLOYED, FAILED and UNDEFINED count as not running. Any other state,
    // including one added later, is treated as running.
    FlowState state = getFlowZKHandler().getFlowStatus(identifier);
    if(state == FlowState.STOPPED || state == FlowState.DEPLOYED
      || state == FlowState.FAILED || state == FlowState.UNDEFINED) {
      return false;
    }
    return true;
  }

  /**
   * RunDescriptor for the flows.
   */
  protected class RunDescriptor {
    private final int id;
    private final long clusterTimestamp;
    private final String runId;

    /**
     * Used when no ApplicationId exists. The id and timestamp are -1, and getApplicationId then
     * builds a record holding -1 for both.
     */
    public RunDescriptor(final String runId) {
      this.runId = runId;
      this.id = -1;
      this.clusterTimestamp = -1L;
    }

    public RunDescriptor(final ApplicationId appId, final String runId) {
      this.id = appId.getId();
      this.clusterTimestamp = appId.getClusterTimestamp();
      this.runId = runId;
    }

    /**
     * Builds a new record on every call from the stored numbers, so the descriptor itself
     * serializes as plain values.
     */
    public ApplicationId getApplicationId() {
      ApplicationId applicationId = Records.newRecord(ApplicationId.class);
      applicationId.setId(id);
      applicationId.setClusterTimestamp(clusterTimestamp);
      return applicationId;
    }

    public String getRunId() {
      return runId;
    }
  }

  /**
   * Store the serialized form of run descriptor into ZK at an appropriate path.
   *
   * @param id            of flow.
   * @param runDescriptor runDescriptor to file.
   * @return true if stored; false otherwise.
   */
  protected final boolean storeRunDescriptor(FlowIdentifier id, RunDescriptor runDescriptor) {
    boolean status = true;
    JSONSerializer<RunDescriptor> serializer =
      new JSONSerializer<RunDescriptor>();
    byte[] bytes = serializer.serialize(runDescriptor);
    // The base path is built from account, application, flow and version, so each version of a
    // flow has its own runid node.
    String flowBasePath = ZookeeperPaths.construct("/meltalia/apps/%s/%s/%s/%d",
                                                   id.getAccountId(), id.getApplicationId(),
                                                   id.getFlowId(), id.getVersion());
    String runIdPath = String.format("%s/%s", flowBasePath, "runid");
    try {
      // Any exception is logged and turned into a false return. Callers must check the result,
      // since nothing is thrown.
      getFlowZKHandler().set(runIdPath, bytes, false);
    } catch (Exception e) {
      LOG.error("Failed to store run descriptor for flow identifier {}. Reason : {}", id, e.getMessage());
      status = false;
    }
    return status;
  }

  /**
   * Loads the descriptor information for identified flow.
   *
   * @param id for which the descriptor is loaded
   * @return valid descriptor, or null if it could not be retrieved.
   */
  protected final RunDescriptor retrieveRunDescriptor(FlowIdentifier id) {
    RunDescriptor runDescriptor = null;
    JSONSerializer<RunDescriptor> serializer =
      new JSONSerializer<RunDescriptor>();
    String flowBasePath = ZookeeperPaths.construct("/meltalia/apps/%s/%s/%s/%d",
                                                   id.getAccountId(), id.getApplicationId(),
                                                   id.getFlowId(), id.getVersion());
    String runIdPath = String.format("%s/%s", flowBasePath, "runid");
    // A missing node, a ZooKeeper error or a failed deserialization all end here and return null.
    // Callers must null-check the result.
    try {
      byte[] bytes = getFlowZKHandler().get(runIdPath);
      runDescriptor = serializer.deserialize(bytes, RunDescriptor.class);
    } catch (Exception e) {
      LOG.warn("Unable to retrieve the run descriptor for flow {}", id);
    }
    return runDescriptor;
  }

  @Override
  public List<ActiveFlow> getFlows(final String accountId) {
    Preconditions.checkNotNull(accountId);
    List<ActiveFlow> activeFlows = Lists.newArrayList();
    FlowStateManagement.FlowRuns runs = zkHandler.getFlows(accountId);
    for (FlowStateManagement.FlowRun run : runs.getAll()) {
      ActiveFlow flow = new ActiveFlow();
      flow.setApplicationId(run.getApplicationId());
      flow.setCurrentState(run.getState().getState());
      flow.setFlowId(run.getFlowId());
      // Enum.valueOf throws IllegalArgumentException if the stored type string matches no
      // EntityType constant, aborting the whole listing.
      flow.setType( Enum.valueOf(EntityType.class, run.getType()));
      Timestamp timestamp = run.getStartDateTime();
      if (timestamp != null) {
        flow.setLastStarted(run.getStartDateTime().getTime());
      } else {
        flow.setLastStarted(-1L);
      }
      timestamp = run.getStopDateTime();
      if (timestamp != null) {
        flow.setLastStopped(timestamp.getTime());
      } else {
        flow.setLastStopped(-1L);
      }
      flow.setRuns(run.getNumRuns());
      activeFlows.add(flow);
    }
    return activeFlows;
  }

  @Override
  public String getFlowDefinition(final FlowIdentifier identifier) {
    Preconditions.checkNotNull(identifier);
    // Types other than FLOW and QUERY, and definitions not found, fall through to the null return.
    if (identifier.getType() == EntityType.FLOW) {
      FlowDefinition definition = zkHandler.getFlowDefinition(identifier);
      if (definition != null) {
        JSONSerializer<FlowDefinition> flowSerializer = new JSONSerializer<FlowDefinition>();
        byte[] defnBytes = flowSerializer.serialize(definition);
        return new String(defnBytes);
      }
    } else if (identifier.getType() == EntityType.QUERY) {
      QueryDefinition definition = zkHandler.getQueryDefinition(identifier);
      if (definition != null) {
        JSONSerializer<QueryDefinition> querySerializer = new JSONSerializer<QueryDefinition>();
        byte[] defnBytes = querySerializer.serialize(definition);
        return new String(defnBytes);
      }
    }
    return null;
  }

  @Override
  public List<FlowRunRecord> getFlowHistory(final FlowIdentifier identifier) {
    // A null identifier throws NullPointerException here, before ZooKeeper is touched.
    Preconditions.checkNotNull(identifier);
    return zkHandler.getFlowHistory(identifier);
  }

  @Override
  public void stopAll(final String account) throws FlowServiceException {
    LOG.info("Stopping all flows and queries for account '" + account + "'.");
    FlowStateManagement.FlowRuns runs = zkHandler.getFlows(account);
    for (FlowStateManagement.FlowRun run : runs.getAll()) {
      // Built with version -1 and the run's stored type. EntityType.valueOf throws on an unknown
      // type string.
      FlowIdentifier flowId = new FlowIdentifier(account, run.getApplicationId(), run.getFlowId(), -1);
      flowId.setType(EntityType.valueOf(run.getType()));
      // Flows that are not running are skipped. A rethrown exception ends the loop, so flows later
      // in the list are left untouched.
      if (isFlowRunning(flowId)) {
        try {
          stop(flowId);
        } catch (FlowServiceException e) {
          // A failed stop is only an error if the flow is still running.
          if (isFlowRunning(flowId)) {
            throw e;
          }
        }
      }
    }
    LOG.info("All flows and queries for account '" + account + "' stopped.");
  }
}
