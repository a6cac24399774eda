package com.meltalia.flow.common;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.serializer.JSONSerializer;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.definition.impl.Serde;
import com.meltalia.flow.definition.impl.SerdeFactory;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;
import com.google.common.cache.LoadingCache;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.api.transaction.CuratorTransactionBridge;
import com.netflix.curator.utils.EnsurePath;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.ZKUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FlowZKHandler defines the routines necessary for manipulating information
 * stored in ZK specifically for flows.
 *
 * <p>
 *   In ZK, flow information is stored as per following paths.
 *
 *   <ul>
 *     <li>
 *       /meltalia/apps/{account-id}/{app-id}/{flow-id}/[version]
 *                                                             /command --- Status command to be executed (start:stop)
 *                                                             /status  --- Status of the flow.
 *                                                             /flowlets
 *                                                             /flowlets/{flowlet-id}/instances
 *                                                             /resource --- Resource registration info for flow.
 *     </li>
 *   </ul>
 * </p>
 */
public final class FlowZKHandler{
  /**
   * Logger instance
   */
  private static final Logger Log = LoggerFactory.getLogger(FlowZKHandler.class);

  /**
   * Curator for managing connection to ZK.
   */
  private final CuratorFramework client;

  /**
   * Instance of flow state manager
   */
  private static FlowStateManagement fsm = null;

  /**
   * Caching the flow definition
   */
  private LoadingCache<FlowIdentifier, FlowDefinition> flowDefinitionCache =
    CacheBuilder.newBuilder().maximumSize(10000)
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .recordStats()
      .build(new CacheLoader<FlowIdentifier, FlowDefinition>() {
               // The cache loader returns whatever loadFlowDefinition gives, including null when
               // the read fails; a null from a loader makes the cache throw InvalidCacheLoadException
               // instead of storing it.
               @Override
               public FlowDefinition load(FlowIdentifier id) {
                 return loadFlowDefinition(id);
               }
             });

  /**
   * Caching the query definition
   */
  private LoadingCache<FlowIdentifier, QueryDefinition> queryDefinitionCache =
    CacheBuilder.newBuilder().maximumSize(10000)
      .expireAfterWrite(10, TimeUnit.MINUTES)
      .recordStats()
      .build(new CacheLoader<FlowIdentifier, QueryDefinition>() {
               @Override
               public QueryDefinition load(FlowIdentifier id) {
                 return loadQueryDefinition(id);
               }
             });

  /**
   * Constructor of FlowZKHandler
   * @param configuration pointer to configuration
   * @param client ZK Client instance
   */
  public FlowZKHandler(CConfiguration configuration, final CuratorFramework client) {
    // The state manager is static and shared by every handler, so only the first successful
    // construction creates it. If creation fails it stays null; changeFlowState then returns
    // false, while clearZKStatus, getFlows and getFlowHistory will hit a NullPointerException.
    try {
      if(fsm == null) {
        fsm = new FlowStateManagement(configuration);
      }
    } catch (Exception e) {
      Log.warn("Flow state manager instance cannot be created. Reason : {}", e.getMessage());
    }
    this.client = client;
  }

  /**
   * Retrieves the version of a flow if version is not specified in the flow identifier
   * , returns the last version. If last version cannot be located, the the version returned
   * is -1.
   *
   * @param id identifies a flow
   * @return version of a flow.
   */
  public int getVersion(FlowIdentifier id){
    // An explicit version is returned without checking ZK. Only -1 means "pick the latest".
    int version = id.getVersion();
    try {
      if(version != -1){
        return version;
      }

      String path = String.format("/meltalia/apps/%s/%s/%s",
                                  id.getAccountId(), id.getApplicationId(), id.getFlowId());
      // A missing flow node gives -1. An existing node with no version children also yields -1,
      // through version.
      if(client.checkExists().forPath(path)==null){
        return -1;
      }

      List<String> children = client.getChildren().forPath(path);
      if(children.size() < 1){
        return version;
      }
      // Children are sorted as integers, not strings, so "10" comes after "9". A non-numeric child
      // throws NumberFormatException, which the catch turns into -1.
      Collections.sort(children, new Comparator<String>() {
        @Override
        public int compare(String s, String s1) {
          return Integer.valueOf(s).compareTo(Integer.valueOf(s1));
        }
      });

      version = Integer.valueOf(children.get(children.size()-1));

    } catch (Exception e) {
      Log.warn("Error while retrieving right version for a flow : {}. {}",
               id.toString(), e.getMessage());
    }
    return version;
  }

  /**
   * Retrieves the flow definition for a given version of flow.
   *
   * @param id is identifier of a flow.
   * @return flow definition.
   */
  public FlowDefinition getFlowDefinition(FlowIdentifier id){
    // A null from the loader surfaces as InvalidCacheLoadException, not as ExecutionException.
    try {
      int version = getVersion(id);
      if(version == -1){
        return null;
      }

      // The caller's identifier is modified in place so it can serve as a cache key with a
      // concrete version. After this call, id.getVersion() no longer reads -1.
      id.setVersion(version);
      return flowDefinitionCache.get(id);
    } catch (ExecutionException | InvalidCacheLoadException e) {
      Log.warn("Unable to load flow definition for flow with identifier {}. Reason : {}",
        id, e.getMessage());
      return null;
    }
  }

  /**
   * Retrieves the query definition for a given version of flow.
   *
   * @param id is identifier of a flow.
   * @return query definition.
   */
  public QueryDefinition getQueryDefinition(FlowIdentifier id){
    // Resolves the version exactly as getFlowDefinition does and reads the same "definition" node,
    // parsed with the query serde.
    try {
      int version = getVersion(id);
      if(version == -1){
        return null;
      }

      id.setVersion(version);
      return queryDefinitionCache.get(id);
    } catch (ExecutionException | InvalidCacheLoadException e) {
      Log.warn("Unable to load flow definition for flow with identifier {}. Reason : {}",
               id, e.getMessage());
      return null;
    }
  }

  private FlowDefinition loadFlowDefinition(FlowIdentifier id){
    try {
      // Expects a concrete version; the latest-version lookup was already done by the caller
      // before the cache was consulted.
      String flow = String.format("/meltalia/apps/%s/%s/%s/%d",
                                  id.getAccountId(), id.getApplicationId(),
                                  id.getFlowId(), id.getVersion());

      byte[] defnSerialized = client.getData().forPath(
        String.format("%s/definition", flow));
      Serde<FlowDefinition> defnSerializer = SerdeFactory.getJSONFlowSerde(false);
      return defnSerializer.deserialize(new StringReader(new String(defnSerialized)));
    } catch (Exception e) {
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return null;
  }

  private QueryDefinition loadQueryDefinition(FlowIdentifier id){
    try {
      String flow = String.format("/meltalia/apps/%s/%s/%s/%d",
                                  id.getAccountId(), id.getApplicationId(),
                                  id.getFlowId(), id.getVersion());

      byte[] defnSerialized = client.getData().forPath(
        String.format("%s/definition", flow));
      Serde<QueryDefinition> defnSerializer = SerdeFactory.getJSONQuerySerde(false);
      // Reads the same "definition" node as loadFlowDefinition, so a flow and its query share one
      // stored definition.
      return defnSerializer.deserialize(new StringReader(new String(defnSerialized)));
    } catch (Exception e) {
      Log.warn("Failed to get query definition : {}.", id.toString());
    }
    return null;
  }

  /**
   * Sets or resets the flow definition for a version of flow on zookeeper.
   *
   * @param id is identifier for a flow.
   * @param definition is definition of a flow.
   * @return true if definition was set; false otherwise.
   */
  public boolean setFlowDefinition(FlowIdentifier id, FlowDefinition definition){
    Preconditions.checkArgument(id != null && id.getVersion() != -1);
    Preconditions.checkNotNull(definition);
    try {
      String flow = String.format("/meltalia/apps/%s/%s/%s/%d",
                                  id.getAccountId(), id.getApplicationId(),
                                  id.getFlowId(), id.getVersion());
      Serde<FlowDefinition> defnSerializer = SerdeFactory.getJSONFlowSerde(false);
      StringWriter writer = new StringWriter();
      defnSerializer.serialize(writer, definition);
      // setData requires the definition node to exist already; it is not created here.
      client.setData().forPath(String.format("%s/definition", flow), writer.toString().getBytes());
      // Update cache
      Log.debug("Updating cached flow definition for flow '{}'", id.getFlowId());
      // The cache is written only after ZK accepts the data, so a failed write leaves the
      // previously cached definition in place.
      flowDefinitionCache.put(id, definition);
      return true;
    } catch (Exception e) {
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return false;
  }

  /**
   * Sets or resets the query definition for a version of flow on zookeeper.
   *
   * @param id is identifier for a flow.
   * @param definition is query definition of a flow.
   * @return true if definition was set; false otherwise.
   */
  public boolean setQueryDefinition(FlowIdentifier id, QueryDefinition definition){
    Preconditions.checkArgument(id != null && id.getVersion() != -1);
    Preconditions.checkNotNull(definition);
    try {
      String flow = String.format("/meltalia/apps/%s/%s/%s/%d",
                                  id.getAccountId(), id.getApplicationId(),
                                  id.getFlowId(), id.getVersion());
      Serde<QueryDefinition> defnSerializer = SerdeFactory.getJSONQuerySerde(false);
      StringWriter writer = new StringWriter();
      defnSerializer.serialize(writer, definition);
      // This overwrites the same node as setFlowDefinition, but the flow definition cache is not
      // invalidated. That cache can keep serving the old flow definition for up to ten minutes.
      client.setData().forPath(String.format("%s/definition", flow), writer.toString().getBytes());
      queryDefinitionCache.put(id, definition);
      return true;
    } catch (Exception e) {
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return false;
  }

  /**
   * Clears all the ZK status.
   */
  public boolean clearZKStatus(){
    // Clears the state manager before walking ZK. If fsm was never created, this throws.
    fsm.clear();
    final String appBase = "/meltalia/apps";
    try{
      if(client.checkExists().forPath(appBase) == null){
        return true;
      }
      List<String> accounts = client.getChildren().forPath(appBase);
      // Walks the tree as account/app/flow/version. Every version is expected to have a status
      // node; one that is missing throws and aborts the whole walk.
      for(String account : accounts){
        String appPath = String.format("%s/%s", appBase, account);
        List<String> apps = client.getChildren().forPath(appPath);
        for(String app : apps){
          String flowPath = String.format("%s/%s", appPath, app);
          List<String> flows = client.getChildren().forPath(flowPath);
          for(String flow : flows){
            String versionPath = String.format("%s/%s", flowPath,flow);
            List<String> versions = client.getChildren().forPath(versionPath);
            for(String version : versions){
              String statusPath = String.format("%s/%s/status", versionPath, version);
              byte[] status = client.getData().forPath(statusPath);
              FlowState state = FlowState.valueOf(new String(status));
              // Only in-flight states are forced to STOPPED, leaving other states as they are.
              if(state == FlowState.RUNNING || state == FlowState.STARTING || state == FlowState.STOPPING){
                client.setData().forPath(statusPath, FlowState.STOPPED.getState().getBytes());
                // This writes the same status node a second time through setStatus, then registers
                // the stop with the state manager using an empty run id.
                setFlowStatus(new FlowIdentifier(account, app, flow, Integer.parseInt(version)),
                  new RunIdentifier(""), FlowState.STOPPED);
              }
            }
          }
        }
      }
      return true;
    } catch(Exception e){
      Log.error("Failed to delete ZK status. ZK might be in inconsistent mode. Reason : {}.", e.getMessage());
    }
    return false;
  }

  /**
   * Sets the command for running or stopping a flow.
   *
   * @param id is an instance of {@link FlowIdentifier}
   * @param status start or stop command
   * @return true if successful; false otherwise
   */
  public boolean sendCommandToFlow(FlowIdentifier id, String status){
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version number.");
    try{
      String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                      id.getAccountId(), id.getApplicationId(),
                                      id.getFlowId(), id.getVersion());
      // The flow's own command node and each flowlet's command node are updated in one
      // transaction, so either all of them change or none do.
      List<String> flowlets = client.getChildren().forPath(String.format("%s/flowlets",flowPath));
      CuratorTransactionBridge bridge = client.inTransaction().setData().forPath(
        String.format("%s/command",flowPath), status.getBytes());
      for(String flowlet : flowlets){
        String fltPath = String.format("%s/flowlets/%s/command", flowPath, flowlet);
        bridge = bridge.and().setData().forPath(fltPath, status.getBytes());
      }
      bridge.and().commit();
      return true;
    } catch(Exception e){
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return false;
  }

  /**
   * Sets a flow status in zookeeper.
   *
   * @param fid is an instance of {@link FlowIdentifier}.
   * @param rid is the run identifier of the flow.
   * @param state ot the flow to update to it's current status.
   * @return true if state was successfully updated, false otherwise.
   */
  public boolean setFlowStatus(FlowIdentifier fid, RunIdentifier rid, FlowState state){
    Preconditions.checkArgument(fid.getVersion() != -1, "Invalid version of flow (-1)");
    Preconditions.checkNotNull(rid);
    Preconditions.checkNotNull(state);

    String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                    fid.getAccountId(), fid.getApplicationId(),
                                    fid.getFlowId(), fid.getVersion());

    String flowStatusPath = String.format("%s/status", flowPath);

    // A deleted flow's ZK nodes are already gone, so only the state manager is updated. Any other
    // state must first be written to an existing status node.
    if(state == FlowState.DELETED) {
      return changeFlowState(fid, rid, state);
    }

    if (!setStatus(flowStatusPath, state)) {
      return false;
    }
    return changeFlowState(fid, rid, state);
  }

  /**
   * Updates a flowlet instance to be of state <code>state</code>.
   * @param id of the flow.
   * @param flowletId of the flowlet to be updated.
   * @param instanceId is the instance id of flowlet.
   * @param state to update the instance to.
   * @return true if state was updated; false otherwise.
   */
  public boolean setFlowletInstanceStatus(FlowIdentifier id, String flowletId, String instanceId,
                                          FlowState state) {
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version of flow (-1)");
    Preconditions.checkNotNull(flowletId);
    Preconditions.checkNotNull(instanceId);
    Preconditions.checkNotNull(state);

    String flowletPath = String.format("/meltalia/apps/%s/%s/%s/%d/flowlets/%s/instances",
                                       id.getAccountId(), id.getApplicationId(),
                                       id.getFlowId(), id.getVersion(), flowletId);
    String flowletStatusPath = String.format("%s/%s/status", flowletPath, instanceId);
    return setStatus(flowletStatusPath, state);
  }

  /**
   * Checks if all flowlet instances have the same status
   * <code>state</code>.
   * @param paths is a list of paths for flowlet instances
   * @param state of the flowlet instances to be verified.
   * @return true if all flowlet instances are in given state.
   */
  public boolean areAllFlowletInstances(List<String> paths, FlowState state){
    // An empty path list returns true. Each path is a node whose "status" child is read, and a
    // missing or unreadable status counts as UNDEFINED.
    Preconditions.checkNotNull(state);

    for(String path : paths){
      FlowState flowletStatus = getStatus(path);
      if(state != flowletStatus){
        return false;
      }
    }

    return true;
  }

  /**
   * Checks if all flowlet instances have the same status
   * <code>state</code>.
   * @param id of the flow.
   * @param state of the flowlet instances to be verified.
   * @return true if all flowlet instances are in given state.
   */
  public boolean areAllFlowletInstances(FlowIdentifier id, FlowState state){
    // This requires a version of at least 1, which is stricter than the != -1 check used
    // elsewhere, so version 0 is rejected.
    Preconditions.checkArgument(id.getVersion() > 0, "Invalid version of flow (< 1)");
    Preconditions.checkNotNull(state);
    try {
      String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                      id.getAccountId(), id.getApplicationId(),
                                      id.getFlowId(), id.getVersion());
      List<String> flowlets = client.getChildren().forPath(String.format("%s/flowlets", flowPath));
      for (String flowlet : flowlets) {
        String flowletInstancesPath = String.format("%s/flowlets/%s/instances", flowPath, flowlet);
        List<String> flowletInstances = client.getChildren().forPath(flowletInstancesPath);
        for (String flowletInstance : flowletInstances) {
          String flowletInstancePath = String.format("%s/%s", flowletInstancesPath, flowletInstance);
          FlowState flowletState = getStatus(flowletInstancePath);
          if (state != flowletState) {
            return false;
          }
        }
      }
      return true;
    } catch(Exception e){
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return false;
  }

  private boolean changeFlowState(FlowIdentifier fid, RunIdentifier rid, FlowState state) {
    Preconditions.checkArgument(fid.getVersion() != -1, "Invalid version of flow(-1)");
    Preconditions.checkNotNull(rid);
    Preconditions.checkNotNull(state);

    if(fsm != null){
      // STOPPED and STARTING also register the stop or the run with the state manager before the
      // state is recorded.
      if(state == FlowState.STOPPED){
        fsm.registerFlowStop(fid, rid, state);
      } else if (state == FlowState.STARTING) {
        fsm.registerFlow(fid, rid);
      }
      return fsm.setState(fid, rid, state);
    }
    return false;
  }

  /**
   * Sets the status of nodes pointed by path.
   *
   * @param path to be updated.
   * @param state to set the node to.
   */
  private boolean setStatus(String path, FlowState state){
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(state);
    try{
      // Only an existing node is updated. A missing status node returns false rather than creating
      // it.
      if(client.checkExists().forPath(path)==null){
        return false;
      }
      client.setData().forPath(path, state.getState().getBytes());
      return true;
    } catch(Exception e){
      Log.error("There was issue setting the status for path {} to {}. Reason : {}",
                new Object[]{path, state.getState(), e.getMessage()});
    }
    return false;
  }

  /**
   * Retrieves the current status of a node in zookeeper.
   *
   * @param path of the zookeeper node.
   * @return state of the node; FlowState.UNDEFINED if not available.
   */
  private FlowState getStatus(String path){
    String statusPath = String.format("%s/status",path);
    try{
      if(client.checkExists().forPath(statusPath) == null){
        return FlowState.UNDEFINED;
      }
      byte[] status = client.getData().forPath(statusPath);
      // The stored bytes must spell a constant name exactly. Otherwise valueOf throws, and the
      // catch turns that into UNDEFINED.
      return Enum.valueOf(FlowState.class, new String(status));
    } catch(Exception e){
      Log.warn("Failed to get status from path {}.", statusPath);
    }
    return FlowState.UNDEFINED;
  }

  /**
   * Gets flow status for a flow.
   * @param id is an instance of {@link FlowIdentifier}
   * @return current state of a flow.
   */
  public FlowState getFlowStatus(FlowIdentifier id){
    Preconditions.checkNotNull(id);
    int version = getVersion(id);
    if(version == -1){
      return FlowState.UNDEFINED;
    }
    String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                    id.getAccountId(), id.getApplicationId(),
                                    id.getFlowId(), version);
    return getStatus(flowPath);
  }


  /**
   * Gets the information about resources acquired by the flow.
   *
   * @param id is an instance of {@link FlowIdentifier}
   * @return instance {@link ResourceRegInfo} is found; null otherwise.
   */
  public ResourceRegInfo getResourceInfo(FlowIdentifier id){
    try {
      int version = getVersion(id);
      if(version == -1){
        return null;
      }

      String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                      id.getAccountId(), id.getApplicationId(),
                                      id.getFlowId(), version);
      if(client.checkExists().forPath(String.format("%s/resource", flowPath))==null){
        return null;
      }

      byte[] regInfoSer = client.getData().forPath(String.format("%s/resource", flowPath));
      JSONSerializer<ResourceRegInfo> regInfoJSONSerializer = new JSONSerializer<ResourceRegInfo>();
      return regInfoJSONSerializer.deserialize(regInfoSer, ResourceRegInfo.class);
    } catch(Exception e){
      Log.warn("Failed to get flow definition : {}.", id.toString());
    }
    return null;
  }

  /**
   * Deleted the node pointed by FlowIdentifier.
   *
   * @param id is an instance of {@link FlowIdentifier}
   * @return false if unable to delete the node.
   */
  public boolean delete(FlowIdentifier id){
    String flowBasePath = String.format("/meltalia/apps/%s/%s/%s",
                                        id.getAccountId(), id.getApplicationId(), id.getFlowId());
    try {
      // A version of -1 is resolved to the latest before the nodes go, as setFlowStatus needs one.
      id.setVersion(getVersion(id));
      // This removes every version of the flow, not just id's version. The following status update
      // then skips ZK because the state is DELETED.
      ZKUtil.deleteRecursive(client.getZookeeperClient().getZooKeeper(), flowBasePath);
      setFlowStatus(id, new RunIdentifier(""), FlowState.DELETED);
      if(fsm != null){
        fsm.remove(id);
      }
      return true;
    } catch (Exception e) {
      Log.warn("Failed to delete the flow {}. Reason : {}", id, e.getMessage());
    }
    return false;
  }

  /**
   * Deletes all the provided path
   * @param paths list of paths to be deleted.
   * @return true if successful; false otherwise.
   */
  public boolean delete(List<String> paths){
    try {
      // This stops at the first failure, so paths before it stay deleted and the ones after it are
      // left in place.
      for(String path : paths){
        ZKUtil.deleteRecursive(client.getZookeeperClient().getZooKeeper(), path);
      }
      return true;
    } catch (Exception e) {
      Log.warn("Failed to delete path. Reason : {}", e.getMessage());
    }
    return false;
  }

  /**
   * Sets a key-value pair in zookeeper.
   *
   * @param path is the of the node to be set.
   * @param data is the value of associated with the node.
   * @throws Exception
   */
  public void set(final String path, byte[] data, boolean createIfNotExists)
                                  throws Exception {
    // EnsurePath creates missing parent nodes and the node itself with empty data. The setData
    // call below then writes the value.
    if(createIfNotExists){
      if(client.checkExists().forPath(path)==null){
        EnsurePath zkPath = new EnsurePath(path);
        zkPath.ensure(client.getZookeeperClient());
      }
    }
    client.setData().forPath(path, data);
  }

  public byte [] get(final String path) throws Exception {
    return client.getData().forPath(path);
  }

  /**
   * Sets the instance count for a flowlet in flow in zookeeper.
   *
   * @param id is the flow identifier
   * @param flowletId is the flowlet identifier.
   * @param count flowlet count to be stored in zookeeper.
   */
  public void setInstanceCount(final FlowIdentifier id, final String flowletId, final int count){
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version of flow(-1)");

    // With the version already required to be concrete, getVersion simply returns it.
    int version = getVersion(id);
    if(version == -1){
      return;
    }

    String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d/flowlets/%s",
                                    id.getAccountId(), id.getApplicationId(),
                                    id.getFlowId(), version, flowletId);

    flowPath = String.format("%s/instances", flowPath);
    try {
      Log.debug("Setting instance count for flowlet {} at ZK path {} to {}",
                new Object[]{flowletId, flowPath, count});
      set(flowPath, Bytes.toBytes(count), false);
    } catch (Exception e) {
      Log.error("Failed to set instance count for flowlet '{}', flow '{}'",
                flowletId, id.getFlowId());
    }
  }

  /**
   * Gets the instance count for the given flowlet.
   *
   * @param id is the flow identifier
   * @param flowletId is the flowlet identifier.
   */
  public int getInstanceCount(final FlowIdentifier id, final String flowletId){
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version of flow(-1) in getInstanceCount");

    String flowPath = String.format("/meltalia/apps/%s/%s/%s/%d/flowlets/%s",
                                    id.getAccountId(), id.getApplicationId(),
                                    id.getFlowId(), id.getVersion(), flowletId);
    flowPath = String.format("%s/instances", flowPath);
    try {
      byte []b = get(flowPath);
      // A node holding fewer than 4 bytes throws, and any failure falls back to a count of 1.
      return Bytes.toInt(b);
    } catch (Exception e) {
      Log.warn("Failed retrieving the flowlet count for flowlet '{}', flow '{}'",
               flowletId, id.getFlowId());
      return 1;
    }
  }

  /**
   * Sets the reconfigure parameter for the provided flow.
   * @param id of the flow to identify the version/app/flow etc.
   * @param parameter to be set.
   * @return true if successful; false otherwise.
   */
  public boolean setReconfigureParams(final FlowIdentifier id, final ReConfigureParameters parameter) {
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version of flow(-1)");

    JSONSerializer<ReConfigureParameters> serializer = new JSONSerializer<ReConfigureParameters>();
    byte[] b = serializer.serialize(parameter);

    String reconfigurePath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                           id.getAccountId(), id.getApplicationId(),
                                           id.getFlowId(), id.getVersion());
    reconfigurePath = String.format("%s/reconfigure", reconfigurePath);
    try {
      set(reconfigurePath, b, true);
      return true;
    } catch (Exception e) {
      Log.warn("Failed to set the reconfigure params");
    }
    return false;
  }

  /**
   * Gets the reconfigure parameter for the provided flow.
   * @param id of the flow to identify the version/app/flow etc.
   * @return the reconfigure parameters; null if they cannot be read.
   */
  public ReConfigureParameters getReconfigureParams(final FlowIdentifier id) {
    Preconditions.checkArgument(id.getVersion() != -1, "Invalid version of flow(-1)");
    ReConfigureParameters params = null;

    JSONSerializer<ReConfigureParameters> serializer = new JSONSerializer<ReConfigureParameters>();

    String reconfigurePath = String.format("/meltalia/apps/%s/%s/%s/%d",
                                           id.getAccountId(), id.getApplicationId(),
                                           id.getFlowId(), id.getVersion());
    reconfigurePath = String.format("%s/reconfigure", reconfigurePath);
    try {
      byte[] b = get(reconfigurePath);
      params = serializer.deserialize(b, ReConfigureParameters.class);
    } catch (Exception e) {
      Log.warn("Failed to get the reconfigure params");
    }
    return params;
  }

  /**
   * Atomically sets the data on the paths provided.
   * @param paths the nodes in ZK to be set atomically.
   * @param command is the name of the node beneath each path in paths to be set.
   * @param data is byte array to be associated with each command node in all paths.
   */
  public boolean atomicSet(List<String> paths, String command, byte[] data){
    Log.info("Changing status on paths {} with node {} to {}", new Object[]{paths, command, data});
    try {
      // The first write opens the transaction on the first path's "command" child; every path, the
      // first included, then has its "command" child set. An empty list throws
      // IndexOutOfBoundsException, which is caught and returns false.
      CuratorTransactionBridge bridge =
        client.inTransaction().setData().forPath(String.format("%s/%s", paths.get(0), command), data);
      for (String path : paths) {
        bridge = bridge.and().setData().forPath(String.format("%s/%s", path, command), data);
      }
      bridge.and().commit();
      return true;
    } catch (Exception e){
      Log.warn("Failed to set data on paths provided atomically. Reason : {}", e.getMessage());
    }
    return false;
  }

  public FlowStateManagement.FlowRuns getFlows(final String accountId){
    FlowIdentifier id = new FlowIdentifier();
    id.setAccountId(accountId);
    // This lists runs by account only, through an identifier with the account set and nothing
    // else.
    return fsm.getFlowRuns(id);
  }

  public List<FlowRunRecord> getFlowHistory(final FlowIdentifier identifier){
    return fsm.getFlowHistory(identifier);
  }
}
