package com.meltalia.flow.common;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.serializer.JSONSerializer;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.api.transaction.CuratorTransactionBridge;
import com.netflix.curator.utils.EnsurePath;

import java.util.Collection;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resource manage interacts with zookeeper to perform transations such as -
 * registration of resource, obtaining version of resource.
 */
public final class ResourceManager {

  /**
   * Logging mechanism.
   */
  private static final Logger Log =
    LoggerFactory.getLogger(ResourceManager.class);

  /**
   * An instance to the curator framework.
   */
  private final CuratorFramework client;

  /**
   * FlowStateManager is used to record state changes.
   */
  private FlowStateManagement fsm = null;

  /**
   * Constructs an instance of ResourceManager with
   * curator framework attached.
   */
  public ResourceManager(CConfiguration configuration, CuratorFramework client) {
    // A failure to build the state manager is logged and leaves fsm null. Registration still
    // works, but flow state is then never recorded.
    this.client = client;
    try {
      this.fsm = new FlowStateManagement(configuration);
    } catch (Exception e) {
      Log.error("Resource manager might be unable to report state changes for flow deployments. " +
      "Reason : {}", e.getMessage());
    }
  }

  /**
   * Registers the resource specified by ResourceRegInfo to zookeeper.
   *
   * @param data Resource Registration information
   * @return true if registration was successful, false otherwise.
   */
  public boolean register(final ResourceRegInfo data) {

    // Identifier of the resource being registered.
    ResourceIdentifier id = data.getResourceIdenitifier();

    // Get the serializers for serializing the information before storing
    // to zookeeper.
    JSONSerializer<ResourceRegInfo> rrSerializer
      = new JSONSerializer<ResourceRegInfo>();
    // Nodes live under /meltalia/system/resources/<resource>/<version>, with info and status
    // children. For example, resource "wordcount" at version 3 gives .../wordcount/3/info.
    JSONSerializer<ResourceStatus> rsSerializer
      = new JSONSerializer<ResourceStatus>();

    // Create the path for storing version, status and info.
    String infoPath = String.format("/meltalia/system/resources/%s/%d/info",
      id.getResource(), id.getVersion());
    String statusPath
      = String.format("/meltalia/system/resources/%s/%d/status",
      id.getResource(), id.getVersion());

    try {
      // Serialize the initial status
      ResourceStatus status = ResourceStatus.newStatus(ResourceStatus.REGISTERED);
      // Both nodes are created in one transaction, so a failure leaves neither behind. The version
      // node must already exist, for example from getNextAvailableVersion, because a transaction
      // create does not make parents.
      byte[] info = rrSerializer.serialize(data);

      // For now we are doing it in a transaction here.
      client
        .inTransaction()                                  // start transaction
        .create().withMode
          (CreateMode.PERSISTENT)                         // create persistent
        .forPath(infoPath, info)                          // CreatePath infoPath
        .and().create().withMode(CreateMode.PERSISTENT)   // create persistent
        .forPath(statusPath, rsSerializer.serialize(status))  // create path
        .and().commit();                                      // Commit

    } catch (Exception e) {
      // Log the message for deployment.
      Log.error("Unable to register resource " + data.toString() +
                " on path " + getVersionPath(id.getResource(), id.getVersion()));
      // Any failure, including nodes that already exist, is reported as false rather than thrown.
      return false;
    }

    // All is well, the resource got registered.
    return true;
  }

  /**
   * @param id of the resource, starting path in zookeeper.
   * @return A path for the resource
   */
  private String getResourcePath(final String id) {
    return ZookeeperPaths.construct("/meltalia/system/resources/%s", id);
  }

  /**
   * @param id of the resource, starting path of that resource in zookeeper
   * @param version of the resource.
   * @return path to the resource with specific version
   */
  private String getVersionPath(final String id, final int version) {
    // Gives "<resource path>/<version>", for example version 2 gives ".../resources/<id>/2".
    return String.format("%s/%d", getResourcePath(id), version);
  }

  /**
   * Obtains the next available version of the resource id specified.
   *
   * @param id of the resource
   * @return an integer representing the version available to be used
   */
  public synchronized int getNextAvailableVersion(final String id) {

    // version we are planning to acquire, -1 signifies
    // error condition.
    int version = -1;

    // Start with the assumption that we can directly use the version
    // we will got for a lock. But this might be wrong in a multithreaded
    // environment because another process can read the same value of version
    // and then will try to acquire a ZNODE which will fail. Hence we introduce
    // the loop, to act as a guard against those kind of failures.
    boolean findAvailableVersion = true;

    // Constant watch on the number of attempts.
    int attempts = 0;

    // The version is the child count plus one, so versions run from 1 with no gaps as long as
    // nodes are never deleted. With 4 existing versions the next is 5. The loop ends once the
    // count after creating equals the chosen version.
    while (findAvailableVersion) {
      try {
        // We get the path of where the resource is stored. If it doesn't exist
        // create it first.
        String resourcePath = getResourcePath(id);

        // Check for existence, if not then create the path.
        if (client.checkExists().forPath(resourcePath) == null) {
          // Makes the resource path and any missing parents so the child count below can be read.
          EnsurePath rpath = new EnsurePath(resourcePath);
          rpath.ensure(client.getZookeeperClient());
        }

        // Get stat object for the path constructed.
        Stat stat = client.checkExists().forPath(resourcePath);

        // Bump up the version.
        version = stat.getNumChildren() + 1;

        // Try to create the node. If we are successful, we have low probability
        // that someone else has has tried to create it at this given time.
        client.create()
          .withMode(CreateMode.PERSISTENT)
          .forPath(getVersionPath(id, version));

        // Now we need to check once again. If we successfully get a version
        // we are promised a version atleast.
        stat = client.checkExists().forPath(resourcePath);

        // Get the number of children.
        int afterVersion = stat.getNumChildren();
        // If another writer added a node in the meantime, the count differs and the loop tries
        // again. That retry is not counted as a failed attempt, and the node already made by this
        // pass stays behind.
        if (afterVersion == version) {
          findAvailableVersion = false;
        }
      } catch (Exception e) {
        // Only exceptions raise the attempt count. Once it reaches 11 the loop stops.
        Log.error("Could not acquire version. Attempt number " + attempts);
        attempts++;
      }

      // Break, if pre-condition fails
      if ((! findAvailableVersion) || (attempts > 10)) {
        break;
      }
    }

    // -1 means no version was confirmed within the attempts.
    return findAvailableVersion ? -1 : version;
  }

  /**
   * Obtains the resource status specified by identifier.
   *
   * @param identifier of the resource
   * @return ResourceStatus
   */
  public ResourceStatus getResourceStatus(ResourceIdentifier identifier) {
    // Create the path for storing version, status and info.
    String statusPath =
      String.format("/meltalia/system/resources/%s/%d/status",
        identifier.getResource(), identifier.getVersion());
    byte[] data = null;
    ResourceStatus status;
    try {
      // A missing node or bad data gives a NOT_FOUND status instead of an exception.
      data = client.getData().forPath(statusPath);
      JSONSerializer<ResourceStatus> statusSerializer =
        new JSONSerializer<ResourceStatus>();
      status = statusSerializer.
        deserialize(data, ResourceStatus.class);
    } catch (Exception e) {
      Log.warn("Resource {}, version {} not found under path {}",
        identifier.getResource(), identifier.getVersion(), statusPath);
      status = ResourceStatus.newStatus(ResourceStatus.NOT_FOUND);
    }

    return status;
  }

  /**
   * Sets the status of resource specified by identifier.
   *
   * @param identifier of the resource
   * @param status to set
   * @return true if the status was changed; false otherwise.
   */
  public boolean setResourceStatus(ResourceIdentifier identifier, ResourceStatus status) {
    String statusPath =
      String.format("/meltalia/system/resources/%s/%d/status",
        identifier.getResource(), identifier.getVersion());
    try {
      JSONSerializer<ResourceStatus> statusSerializer = new JSONSerializer<ResourceStatus>();
      byte[] data = statusSerializer.serialize(status);
      // No version check is made, so the last writer wins. The status node must already exist.
      client.setData().forPath(statusPath, data);
      return true;
    } catch(Exception e) {
      Log.info("Unable to change status of resource {}, version {} to {}",
        identifier.getResource(), identifier.getVersion(), status);
    }
    return false;
  }

  /**
   * Returns the registration information associated with the resource
   * identified by the resource id.
   *
   * @param id identifies the resource.
   * @return {@link ResourceRegInfo}
   */
  public ResourceRegInfo getResourceRegInfo(ResourceIdentifier id) {
    // Returns null when the info node is missing or cannot be read.
    ResourceRegInfo regInfo = null;

    String infoPath = String.format("/meltalia/system/resources/%s/%d/info",
      id.getResource(), id.getVersion());

    try {
      byte[] data = client.getData().forPath(infoPath);
      JSONSerializer<ResourceRegInfo> regInfoJSONSerializer =
        new JSONSerializer<ResourceRegInfo>();
      regInfo =
        regInfoJSONSerializer.deserialize(data, ResourceRegInfo.class);
    } catch (Exception e) {
      Log.info("Failed to retrieve registration info for resource {}", id);
    }

    return regInfo;
  }

  /**
   * Unregister flow specified by the name.

   * @param accountId the app/flow belongs to.
   * @param app to which flow belongs to.
   * @param flow being unregistered
   * @param version of the flow
   */
  public void unregisterFlow(String accountId, String app, String flow, int version) {
    // Deletes the version node with everything registered beneath it.
    String path = String.format("/meltalia/apps/%s/%s/%s/%d",
      accountId, app, flow, version);
    try {
      ZKUtil.deleteRecursive(client.getZookeeperClient().getZooKeeper(), path);
    } catch (Exception e) {
      Log.warn("Failed to unregister app {}, please delete the path {} manually.",
              app, path);
    }
  }

  /**
   * Registers a {@link com.meltalia.flow.definition.api.FlowDefinition} to
   * zookeeper storage.
   *
   * @param info {@link ResourceRegInfo}
   * @param definition {@link com.meltalia.flow.definition.api.FlowDefinition}
   * @return true if succeeded; false if the resource fails
   */
  public synchronized boolean registerFlow(final ResourceRegInfo info,
                                           final FlowDefinition definition) {

    // Get all the fields needed for the generation of the
    // target path in zookeeper.
    String accountId = info.getResourceIdenitifier().getAccountId();
    // A resource uploaded without an application registers the flow under the definition's.
    String applicationId = info.getResourceIdenitifier().isSetApplicationId()
      ? info.getResourceIdenitifier().getApplicationId() : definition.getMeta().getApp();
    String flowId = definition.getMeta().getName();
    int version = info.getResourceIdenitifier().getVersion();

    // Create serializer for FlowDefinition
    JSONSerializer<FlowDefinition> flowSerializer
      = new JSONSerializer<FlowDefinition>();
    byte[] defnBytes = flowSerializer.serialize(definition);

    // Create a serializer for ResourceRegInfo
    JSONSerializer<ResourceRegInfo> rrSerializer
      = new JSONSerializer<ResourceRegInfo>();
    byte[] infoBytes = rrSerializer.serialize(info);

    // Flow nodes live under /meltalia/apps/<account>/<app>/<flow>/<version>, and the flow name
    // comes from the definition meta.
    String flowBasePath = ZookeeperPaths.construct(
      "/meltalia/apps/%s/%s/%s/%d",
      accountId, applicationId, flowId, version
    );

    try {
      // We ensure the base path in zookeeper is available.
      if (client.checkExists().forPath(flowBasePath) == null) {
        // The base and flowlets paths are made outside the transaction, because transactional
        // creates need their parents to exist. If the base already exists, the transaction below
        // fails on the existing children, and the method returns false.
        EnsurePath basePath = new EnsurePath(flowBasePath);
        basePath.ensure(client.getZookeeperClient());
        EnsurePath flowletsPath
          = new EnsurePath(String.format("%s/%s", flowBasePath, "flowlets"));
        flowletsPath.ensure(client.getZookeeperClient());
      }
    } catch (Exception e) {
      Log.warn("Flow already has been registered {}.", flowBasePath);
      return false;
    }

    // We now go about registering each path and serializing the respective
    // objects .. now that we have ensured that the container path is
    // available
    try {
      // Everything below is created in one transaction, so either all definition, status, command
      // and runid nodes exist or none do.
      CuratorTransactionBridge bridge = client.inTransaction()
        .create().forPath(String.format("%s/%s", flowBasePath, "definition"),
                defnBytes)
        .and().create().forPath(String.format("%s/%s", flowBasePath, "resource"),
                infoBytes)
        .and()
                  .create()
                  .forPath(String.format("%s/%s",
                    flowBasePath, "status"), "DEPLOYED".getBytes()
                )
        .and().create()
                  .forPath(String.format("%s/%s",
                    flowBasePath, "command")
                )
        .and().create()
                  .forPath(String.format("%s/%s", flowBasePath, "runid"));

      // Traverse through the flowlets and create the flowlet path.
      Collection<? extends FlowletDefinition> flowlets
        = definition.getFlowlets();
      JSONSerializer<FlowletDefinition> flowletSerializer
        = new JSONSerializer<FlowletDefinition>();
      for (FlowletDefinition flowlet : flowlets) {
        byte[] flowletSerialized = flowletSerializer.serialize(flowlet);
        String name = flowlet.getName();
        // Each flowlet adds its own node plus status, command, definition and instances children.
        // The parent node is added before its children inside the same transaction. Flowlet names
        // must be unique, or the commit fails.
        bridge = bridge.and()
                  .create().forPath(String.format("%s/%s/%s",
                                                  flowBasePath, "flowlets", name))
                   .and()
                       .create().forPath(String.format("%s/%s/%s/%s",
                    flowBasePath, "flowlets", name, "status"),
                    "NOT-STARTED".getBytes())
                   .and()
                       .create().forPath(String.format("%s/%s/%s/%s",
                    flowBasePath, "flowlets", name, "command")
                )
                  .and()
                  // Create definition node for this flowlet.
                       .create()
                       .forPath(String.format("%s/%s/%s/%s",
                     flowBasePath, "flowlets", name, "definition"),
                     flowletSerialized)
                   .and().create()
                   // Serialize the initial instance value from definition
                   .forPath(
                     String.format("%s/%s/%s/%s",
                       flowBasePath, "flowlets", name, "instances"),
                       Bytes.toBytes(flowlet.getInstances())
           );
      }

      // Now that we have added everything.
      bridge.and().commit();

      // State is recorded only after the commit succeeds. A state management failure is logged but
      // still returns true.
      if (this.fsm != null) {
        // Since we have the flow registered now, we also register
        // it with the flowstatemanagement object.
        FlowIdentifier fid = new FlowIdentifier(accountId, applicationId, flowId, -1);
        if (info.getResourceIdenitifier().isSetType()) {
          fid.setType(info.getResourceIdenitifier().getType());
        }

        RunIdentifier rid = new RunIdentifier(FlowStateManagement.NORID);
        fid.setAccountId(accountId);
        if (! fsm.registerFlow(fid, rid)) {
          Log.warn("Failed to register flow with state management for flow {}", fid);
        } else {
          fsm.setState(fid, rid, FlowState.DEPLOYED);
        }
      }

    } catch (Exception e) {
      Log.warn("Flow {} registration failed. Reason : {}", flowId, e.getMessage());
      return false;
    }

    return true;
  }

  /**
   * Register a query. At the current moment only interesting thing we do with
   * query is registering it in zookeeper, changing the state to appropriate value
   * during deployment and during operations over the REST interface.
   *
   * @param info {@link ResourceRegInfo}
   * @param definition {@link QueryDefinition}
   * @return true if the registration was successful; otherwise false.
   */
  public synchronized boolean registerQuery(final ResourceRegInfo info,
                                            final QueryDefinition definition) {
    // Get all the fields needed for the generation of the
    // target path in zookeeper.
    String accountId = info.getResourceIdenitifier().getAccountId();
    String applicationId = info.getResourceIdenitifier().getApplicationId();
    // The query service name fills the flow position in the path, so a query and a flow with the
    // same name and version share a path.
    String flowId = definition.getServiceName();
    int version = info.getResourceIdenitifier().getVersion();

    // Create serializer for QueryDefinition
    JSONSerializer<QueryDefinition> querySerializer
      = new JSONSerializer<QueryDefinition>();
    byte[] defnBytes = querySerializer.serialize(definition);

    // Create a serializer for ResourceRegInfo
    JSONSerializer<ResourceRegInfo> rrSerializer
      = new JSONSerializer<ResourceRegInfo>();
    byte[] infoBytes = rrSerializer.serialize(info);

    String flowBasePath = ZookeeperPaths.construct(
      "/meltalia/apps/%s/%s/%s/%d",
      accountId, applicationId, flowId, version
    );

    try {
      // We ensure the base path in zookeeper is available.
      if (client.checkExists().forPath(flowBasePath) == null) {
        // Makes the flowlets node even though queries add no flowlets to it.
        EnsurePath basePath = new EnsurePath(flowBasePath);
        basePath.ensure(client.getZookeeperClient());
        EnsurePath flowletsPath
          = new EnsurePath(String.format("%s/%s", flowBasePath, "flowlets"));
        flowletsPath.ensure(client.getZookeeperClient());
      }
    } catch (Exception e) {
      Log.warn("Flow already has been registered {}.", flowBasePath);
      return false;
    }

    // We now go about registering each path and serializing the respective
    // objects .. now that we have ensured that the container path is
    // available
    try {
      CuratorTransactionBridge bridge = client.inTransaction()
        .create()
        .forPath(String.format("%s/%s", flowBasePath, "definition"), defnBytes)
        .and().create().forPath(String.format("%s/%s", flowBasePath, "resource"), infoBytes)
        .and().create()
                  .forPath(String.format("%s/%s",
                    flowBasePath, "status"), "DEPLOYED".getBytes()
                )
        .and().create()
                  .forPath(String.format("%s/%s", flowBasePath, "command")
                )
        .and().create().forPath(String.format("%s/%s", flowBasePath, "runid"));
      // A query creates only the top-level nodes, with no per-flowlet children.
      bridge.and().commit();

      if (this.fsm != null) {
        // Since we have the flow registered now, we also register
        // it with the flowstatemanagement object.
        FlowIdentifier fid = new FlowIdentifier(accountId, applicationId, flowId, -1);
        if (info.getResourceIdenitifier().isSetType()) {
          fid.setType(info.getResourceIdenitifier().getType());
        }

        RunIdentifier rid = new RunIdentifier(FlowStateManagement.NORID);
        fid.setAccountId(accountId);
        if (! fsm.registerFlow(fid, rid)) {
          Log.warn("Failed to register flow with state management for flow {}", fid);
        } else {
          fsm.setState(fid, rid, FlowState.DEPLOYED);
        }
      }

    } catch (Exception e) {
      Log.warn("Flow {} registration failed. Reason : {}", flowId, e.getMessage());
      return false;
    }
    return true;
  }
}
