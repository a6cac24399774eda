package com.meltalia.flow.manager.server.internal;

import akka.actor.ActorSystem;
import scala.concurrent.Future;
import akka.dispatch.Futures;
import akka.dispatch.OnFailure;
import akka.dispatch.OnSuccess;

import com.meltalia.api.data.OperationContext;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.Stoppable;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.utils.StackTraceUtil;
import com.meltalia.data.operation.ClearFabric;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowStateManagement;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceManager;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowStreamDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.manager.client.AppFabricClient;
import com.meltalia.flow.manager.server.StreamNamer;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FARServiceException;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.meltalia.metadata.MetadataService;
import com.meltalia.metadata.thrift.Account;
import com.meltalia.metadata.thrift.Dataset;
import com.meltalia.metadata.thrift.Flow;
import com.meltalia.metadata.thrift.Query;
import com.meltalia.metadata.thrift.Stream;
import com.meltalia.metrics2.frontend.MetricsFrontendServiceImpl;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.netflix.curator.framework.CuratorFramework;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a resource through its lifecycle: registration, chunked upload, asynchronous verification
 * and registration of its flows and queries. It also covers deletion, account reset and promotion.
 * State is kept in the concurrent maps below, the resource manager and the flow ZooKeeper handler.
 */
public final class FARServiceHandler implements Stoppable {

  private static final Logger LOG = LoggerFactory.getLogger(FARServiceHandler.class);

  private final ResourceManager resourceManager;

  private final FlowZKHandler flowZKHandler;

  private final Storage storage;

  /**
   * Caches the registration info of registered resources.
   */
  private final Map<ResourceIdentifier, ResourceRegInfo> cache = Maps.newConcurrentMap();

  /**
   * Stores mappings between the resource and the output stream associated with resource.
   */
  private final Map<ResourceIdentifier, DataOutputStream> activeDeploys = Maps.newConcurrentMap();

  /**
   * Instance of ActorSystem needed for perform async operations.
   */
  private final ActorSystem system;

  /**
   * List of futures that are currently being executed.
   */
  private final Map<Long, Future<?>> futures = Maps.newConcurrentMap();

  /**
   * Configuration object loaded at the startup of the service.
   */
  private final CConfiguration conf;

  /**
   * Set to false only by stop(); nothing in this class checks it before accepting work.
   */
  private volatile boolean running = true;

  /**
   * Registration with the discovery service is attempted up to this many times in a row, with no
   * delay between tries.
   */
  private static final int MAX_REGISTRATION_TRY_COUNT = 5;
  // TODO make the max registration tries configurable

  private final MetadataService mds;
  private final OperationExecutor opex;

  /**
   * Builds its own resource manager, flow handler and metadata service over the given Curator
   * client and executor. It also starts an actor system whose dispatcher runs verification tasks
   * until stop() shuts it down.
   */
  public FARServiceHandler(CuratorFramework client,
                           Storage storage, OperationExecutor opex, CConfiguration conf) {
    LOG.info("Starting FAR service handler ...");
    this.storage = storage;
    this.conf = conf;
    this.opex = opex;
    this.resourceManager = new ResourceManager(this.conf, client);
    this.flowZKHandler = new FlowZKHandler(this.conf, client);
    this.system = ActorSystem.create("far-service-handler");
    this.mds = new MetadataService(opex);
  }

  /**
   * The resource id is a name-based UUID of the file name bytes, so the same file name always maps
   * to the same id. Uploads are told apart by the version, which comes from the resource manager.
   */
  public ResourceIdentifier registerResource(ResourceInfo info)
    throws FARServiceException {

    LOG.debug("Registering resource {}", info.toString());

    // Create the resource identifier
    String id = UUID.nameUUIDFromBytes(info.getFilename().getBytes()).toString();
    // Fetched before the type is set, but checked only after the identifier is built. A -1 still
    // aborts before any storage is allocated.
    final int version = this.resourceManager.getNextAvailableVersion(id);

    final ResourceIdentifier identifier =
      new ResourceIdentifier(info.getAccountId(), info.getApplicationId(), id, version);

    if(info.isSetType()) {
      identifier.setType(info.getType());
    }
    // -1 means the resource manager could not supply a version. Registration fails without
    // touching storage or the cache.
    if( version == -1 ) {
      throw new FARServiceException("Unable to get the next available version for the resource");
    }

    // Create storage for the resource.
    final Path jar;
    try {
      jar = this.storage.getNewFileName(info.getFilename(), identifier);
    } catch (IOException e) {
      LOG.warn("Storage failed to create a new storage space for resource {}. Reason: {}",
               new Object[] {info.toString(), e.getMessage()});
      throw new FARServiceException("Failed to register resource with resource manager. Resource : "
                                      + info.toString());
    }

    // The registration is cached only after the resource manager accepts it. A failed register
    // leaves no cache entry behind, though the storage path from getNewFileName has already been
    // requested.
    final ResourceRegInfo regInfo = new ResourceRegInfo(identifier, info, jar);
    if (! this.resourceManager.register(regInfo) ) {
      LOG.warn("Failed to register resource with resource manager. Resource info : " +
                 info.toString());
      throw new FARServiceException("Failed to register resource with resource manager. Resource info : " +
                                      info.toString());
    }

    // Create a cache
    this.cache.put(identifier, regInfo);
    return identifier;
  }


  /**
   * This is a modally blocking method. Once the chunk is uploaded it returns.
   *
   * @param resource identifying the location it has to be uploaded to.
   * @param chunk to be uploaded.
   * @throws FARServiceException
   */
  public void acceptChunk(final ResourceIdentifier resource, final ByteBuffer chunk)
    throws FARServiceException {

    // Falls back to the resource manager when this handler has not cached the registration, for
    // example when it was registered through another instance.
    ResourceRegInfo regInfo;
    if(!this.cache.containsKey(resource)) {
      regInfo = this.resourceManager.getResourceRegInfo(resource);
    } else {
      regInfo = this.cache.get(resource);
    }

    // The first chunk for a resource marks it UPLOADING and creates the target file, overwriting
    // any existing one. Later chunks reuse the open stream kept in activeDeploys until deploy()
    // closes it.
    try {
      final DataOutputStream outputStream;

      if(! this.activeDeploys.containsKey(resource) ) {
        this.resourceManager.setResourceStatus(resource,
                                               ResourceStatus.newStatus(ResourceStatus.UPLOADING));
        outputStream = this.storage.getFileSystem().create(regInfo.getJarPath(), true);
        this.activeDeploys.put(resource, outputStream);
      } else {
        outputStream = this.activeDeploys.get(resource);
      }

      // This check runs after the stream is opened. A null first chunk therefore still leaves the
      // resource UPLOADING with an open, empty file.
      if(chunk == null) {
        throw new FARServiceException("Received null chunk. Please make sure you are sending binary data correctly.");
      }

      // Copies only the bytes between position and limit, and advances the buffer's position to
      // its limit.
      final byte[] buffer = new byte[chunk.remaining()];
      chunk.get(buffer);
      outputStream.write(buffer);

    } catch (IOException e) {
      LOG.warn("Failed writing chunk for resource {}. Reason: {}", new Object[] {resource, e.getMessage()});
      throw new FARServiceException("Failed to write the chunk to file system for resource " + resource.toString());
    }
  }


  /**
   * Handles the verification of the jar file asynchronously.
   *
   */
  private class ResourceVerifierTask
    implements Callable<ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>>> {
    /**
     * Runs on the actor system's dispatcher. It copies the uploaded jar to a local directory keyed
     * by resource id and version, then validates it. It always yields exactly one status, wrapped
     * in a singleton collection.
     */
    private final ResourceRegInfo info;

    public ResourceVerifierTask(final ResourceRegInfo info) {
      this.info = info;
    }

    @Override
    public ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>>
    call() throws IOException {

      LOG.info("Started verification of flow resource id {}, version {}",
               this.info.getResourceIdenitifier().getResource(), this.info.getResourceIdenitifier().getVersion());

      // The local layout is <dir>/<resource>/<version>. For example, version 3 of resource "abc"
      // under the default root becomes build/meltalia/flow/manager/local/abc/3.
      String localPathConfig = conf.get("resource.manager.local.dir", "build/meltalia/flow/manager/local");
      localPathConfig = String.format("%s/%s/%d", localPathConfig, this.info.getResourceIdenitifier().getResource(),
                                      this.info.getResourceIdenitifier().getVersion());
      File localDir = new File(localPathConfig);
      // mkdirs can fail when the directory appears concurrently, so the existence check comes
      // first. A failure surfaces as a failed future, which marks the resource
      // VERIFICATION_FAILURE.
      if (!localDir.exists() && !localDir.mkdirs()) {
        String message = "Unable to create directory " + localDir;
        LOG.error(message);
        throw new IOException(message);
      }
      // The client-supplied file name is resolved so that it cannot escape localDir.
      File jarFile = resolveInDirectory(localDir, this.info.getFilename());
      jarFile.deleteOnExit();

      // Uses the service configuration, so the jar is read from the same file system it was
      // written to by storage.
      FileSystem fs = FileSystem.get(conf);

      fs.copyToLocalFile(this.info.getJarPath(), new Path(jarFile.toURI().getPath()));
      ResourceValidationHandler validationHandler = new ResourceValidationHandler(jarFile);
      final VerificationStatus status = validationHandler.verification();
      return new ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>>(this.info, Collections.singleton(status));
    }
  }

  /**
   * Once the store is done this method gets called to indicate that it's
   * time to verify the flow. If the flow fails verification then the process
   * of registering the flows is stopped.
   *
   * @param resource to be flagged for deployment.
   * @throws FARServiceException
   */
  public void deploy(final ResourceIdentifier resource) throws FARServiceException {

    // Same cache-then-resource-manager lookup as in acceptChunk.
    ResourceRegInfo regInfo;
    if(!this.cache.containsKey(resource)) {
      regInfo = this.resourceManager.getResourceRegInfo(resource);
    } else {
      regInfo = this.cache.get(resource);
    }

    // deploy is valid only after at least one chunk has opened a stream. Calling it twice fails
    // here, because the first call removed the entry.
    if(! this.activeDeploys.containsKey(resource)) {
      LOG.error("Resource is currently not in the active list for uploading jar. Inconsistent state");
      throw new FARServiceException(String.format("Resource %s in consistent state", resource.toString()));
    }

    final DataOutputStream stream = this.activeDeploys.get(resource);
    // The stream must be closed before verification starts so the jar is complete on the file
    // system. A close failure is only logged, and verification proceeds anyway.
    try {
      stream.close();
    } catch (IOException e) {
      LOG.warn("Issue while closing stream for resource {}", resource.toString());
    }

    // VERIFYING is written before the asynchronous verification starts, so it cannot overwrite
    // the final DEPLOYED or failure status.
    this.resourceManager.setResourceStatus(resource, ResourceStatus.newStatus(ResourceStatus.VERIFYING));
    handleResourceVerification(resource, regInfo);
    this.activeDeploys.remove(resource);
  }


  /**
   * Gets the status of the Resource.
   *
   * @param resource for which the status is queried for.
   * @return Current status of resource.
   */
  public ResourceStatus getResourceStatus(ResourceIdentifier resource) throws FARServiceException {
    return this.resourceManager.getResourceStatus(resource);
  }

  /**
   * Performs cleanup of the handler.
   *
   * @param why Reason for stopping the handler.
   */
  @Override
  public void stop(String why) {
    LOG.info("Normal shutdown of FAR service handler.");
    // The actor system shuts down first, so pending verification futures may never complete.
    this.system.shutdown();
    this.running = false;
  }

  /**
   * Checks if the handler has been stopped.
   *
   * @return true if the handler has been stopped. false otherwise.
   */
  public boolean isStopped() {
    return ! this.running ;
  }

  /**
   * Removes a Flow from DDS. The flow can only be stopped, deployed or failed.
   * This is an immediate remove.
   * @param identifier of the flow that needs to be removed.
   * @return true if successful, false otherwise.
   * @throws FARServiceException
   */
  public final boolean deleteFlow(final FlowIdentifier identifier) throws FARServiceException {
    // Resolves the latest version and stores it into the caller's identifier, so the argument is
    // changed by this call.
    Preconditions.checkNotNull(identifier);

    int version = this.flowZKHandler.getVersion(identifier);
    if(version == -1) {
      throw new FARServiceException("Unable to find latest version associated with flow");
    }
    identifier.setVersion(version);
    final FlowState state = this.flowZKHandler.getFlowStatus(identifier);
    // Only STOPPED, DEPLOYED or FAILED flows may be removed. Any other state, including null, is
    // refused.
    if(state != FlowState.STOPPED && state != FlowState.DEPLOYED && state != FlowState.FAILED) {
      LOG.warn("Flow {} is running, please stop the flow first before deleting the flow.", identifier);
      throw new FARServiceException("Flow is running, please stop the flow first.");
    }

    // If the ZooKeeper delete fails, the method returns false and leaves the metadata untouched.
    if(! this.flowZKHandler.delete(identifier)) {
      return false;
    }
    // Both metadata deletions are always attempted. If either fails, the last exception is thrown
    // after both have run.
    FARServiceException toThrow = null;

    // Delete the flow's metadata.
    try {
      this.mds.deleteFlow(identifier.getAccountId(), identifier.getApplicationId(), identifier.getFlowId());
    }
    catch(Exception e) {
      String message = String.format("Error deleting flow %s meta data for account %s: %s",
                                     identifier.getFlowId(), identifier.getAccountId(), e.getMessage());
      LOG.warn(message);
      toThrow = new FARServiceException(message);
    }

    // Delete the query metadata
    try {
      // The query record is deleted under the flow id, so one call handles whichever kind the id
      // names.
      this.mds.deleteQuery(new Account(identifier.getAccountId()),
                           new Query(identifier.getFlowId(), identifier.getApplicationId()));
    }
    catch(Exception e) {
      String message = String.format("Error deleting flow %s meta data for account %s: %s",
                                     identifier.getFlowId(), identifier.getAccountId(), e.getMessage());
      LOG.warn(message);
      toThrow = new FARServiceException(message);
    }

    if (toThrow != null) {
      throw toThrow;
    }
    return true;
  }

  /**
   * Removes all Flows and Queries for a specified Account Id.
   * @param account the account.
   * @throws FARServiceException
   */
  public void deleteAll(final String account) throws FARServiceException {
    Preconditions.checkNotNull(account);
    LOG.info("Deleting all flows and queries for account '" + account + "'.");

    // collect all flows and queries to delete
    Set<FlowIdentifier> toDelete = Sets.newHashSet();

    // collect all flows
    FlowStateManagement.FlowRuns runs = this.flowZKHandler.getFlows(account);
    // If all flows are stopped... add to delete list.
    for (FlowStateManagement.FlowRun run : runs.getAll()) {
      // write the flow id to the delete set
      FlowIdentifier flowId = new FlowIdentifier(account, run.getApplicationId(), run.getFlowId(), -1);
      // valueOf throws IllegalArgumentException if the stored type string matches no EntityType.
      flowId.setType(EntityType.valueOf(run.getType()));
      // check the run status
      final FlowState state = run.getState();
      // A single running flow aborts the whole operation before anything is deleted.
      if(state != FlowState.STOPPED && state != FlowState.DEPLOYED && state != FlowState.FAILED) {
        // cannot delete this flow, so we have to throw exception
        String message = String.format(
          "Flow %s is running, please stop the flow first before deleting the flow.", flowId.getFlowId());
        LOG.warn(message);
        throw new FARServiceException(message);
      }
      toDelete.add(flowId);
    }

    // marks what we are operating on
    String what = "flows";

    // now collect all flows and queries from meta data
    try {
      List<Flow> flows = this.mds.getFlows(account);
      for (Flow flow : flows) {
        // The version is -1 here; deleteFlow later replaces it with the latest version from
        // ZooKeeper.
        FlowIdentifier flowId = new FlowIdentifier(account, flow.getApplication(), flow.getId(), -1);
        flowId.setType(EntityType.FLOW);
        toDelete.add(flowId);
      }
      what = "queries";
      List<Query> queries = this.mds.getQueries(new Account(account));
      for (Query query : queries) {
        FlowIdentifier flowId = new FlowIdentifier(account, query.getApplication(), query.getId(), -1);
        flowId.setType(EntityType.QUERY);
        toDelete.add(flowId);
      }
    } catch (Exception e) {
      // if we fail to gather all flows and queries we cannot proceed. We must abort
      String message = String.format(
        "Failed to list all %s for account '%s': %s", what, account, e.getMessage());
      LOG.error(message);
      throw new FARServiceException(message);
    }

    // delete all individual flows
    int failed = 0;
    // Failures are counted and logged, not rethrown. deleteAll succeeds even when some entries
    // remain, so callers cannot tell from the result.
    for (FlowIdentifier flowId : toDelete) {
      try {
        deleteFlow(flowId);
      } catch (Exception e) {
        failed++;
        LOG.warn(String.format(
          "Failed to delete flow/query '%s' for account '%s' and application '%s': %s",
          flowId.getFlowId(), account, flowId.getApplicationId(), e.getMessage()));
      }
    }

    if (failed == 0) {
      LOG.info("All flows and queries for account '" + account + "' deleted.");
    } else {
      LOG.info("All but " + failed + " flows and queries for account '" + account + "' deleted.");
    }
  }

  /**
   * Removes all Flows and Queries that belong to to a specified Account Id and
   * deletes all data belonging to the account.
   * @param account the account
   * @throws FARServiceException
   */
  public void reset(String account) throws FARServiceException {
    // The order is flows and queries, then metrics, then metadata, then data. Each step throws on
    // failure, so later steps are skipped and the account is left partly wiped.
    Preconditions.checkNotNull(account);
    LOG.info("Wiping out account '" + account + "'.");

    // first delete all flows and queries for this account
    deleteAll(account);

    // delete all metrics for this account
    deleteMetrics(account);

    // then delete all meta data for account
    try {
      this.mds.deleteAll(account);

    } catch (Exception e) {
      String message = String.format(
          "Error deleting all meta data for account '%s': %s. At %s",
          account, e.getMessage(), StackTraceUtil.toStringStackTrace(e));
      LOG.error(message);
      throw new FARServiceException(message);
    }

    // finally delete all data belonging to this account.
    try {
      LOG.info("Deleting all data for account '" + account + "'.");
      // ClearFabric ALL is scoped to this account through the operation context.
      this.opex.execute(new OperationContext(account),
                        new ClearFabric(ClearFabric.ToClear.ALL));
      LOG.info("All data for account '" + account + "' deleted.");

    } catch (Exception e) {
      String message = String.format(
          "Error deleting the data for account '%s': %s. At %s",
          account, e.getMessage(), StackTraceUtil.toStringStackTrace(e));
      LOG.error(message);
      throw new FARServiceException(message);
    }
  }

  /**
   * Creates a new metrics frontend on each call, built from the service configuration.
   */
  private void deleteMetrics(String account) throws FARServiceException {
    try {
      LOG.info("Deleting all metrics for account '" + account + "'.");
      // TODO proper dependency injection
      MetricsFrontendServiceImpl mfs = new MetricsFrontendServiceImpl(conf);
      mfs.reset(account);
      LOG.info("All metrics for account '" + account + "'deleted.");

    } catch (Exception e) {
      String message = String.format(
          "Error clearing the metrics for account '%s': %s. At %s",
          account, e.getMessage(), StackTraceUtil.toStringStackTrace(e));
      LOG.error(message);
      throw new FARServiceException(message);
    }
  }


  /**
   * Promotes a Flow from one cluster to another.
   * @return true if successful, false otherwise
   * @throws FARServiceException
   */
  public boolean promote(FlowIdentifier identifier) throws FARServiceException {
    Preconditions.checkNotNull(identifier);
    // As in deleteFlow, this writes the latest version into the caller's identifier.
    int version = this.flowZKHandler.getVersion(identifier);
    if(version == -1) {
      throw new FARServiceException("Unable to find latest version associated with flow.");
    }
    identifier.setVersion(version);
    ResourceRegInfo regInfo = this.flowZKHandler.getResourceInfo(identifier);
    if(regInfo == null) {
      throw new FARServiceException("Unable to find resource information for the flow.");
    }
    Path srcPath = regInfo.getJarPath();

    if(srcPath == null) {
      throw new FARServiceException("No resource was recorded for this flow.");
    }

    // Download the file from JOB_JAR_STORE to local.
    String localBasePath = conf.get("resource.manager.local.dir", "build/meltalia/flow/manager/local");
    final Path dstPath;
    try {
      // The jar lands directly in the local root, not in the per-version subdirectory used by
      // verification. A file with the same name is overwritten.
      File dstFile = resolveInDirectory(new File(localBasePath), regInfo.getFilename());
      dstPath = new Path(dstFile.toURI().getPath());
    } catch (IOException e) {
      throw new FARServiceException(e.getMessage());
    }

    try {
      // A fresh Hadoop Configuration is used here, not the service configuration. The source path
      // must therefore be reachable through the default file system settings.
      FileSystem fs = FileSystem.get(new Configuration());
      if(!fs.exists(srcPath) ) {
        throw new FARServiceException("Source flow jar doesn't exist. Path : " + srcPath.toUri().getPath());
      }
      // Copies without deleting the source. The final false keeps the local file system with
      // checksum files.
      fs.copyToLocalFile(false, srcPath, dstPath, false);
    } catch (IOException e) {
      throw new FARServiceException(e.getMessage());
    }

    // Initiate upload of the flow by connecting to cloud using app fabric client
    String remoteHost = this.conf.get("resource.manager.cloud.hostname", "localhost");
    int remotePort = this.conf.getInt("resource.manager.cloud.port", 45000);

    LOG.info("Uploading the flow in file {} to remote host {}:{}",
             new Object[] {dstPath.toString(), remoteHost, remotePort});

    try {
      final AppFabricClient cloudClient;
      try {
        // A client construction failure returns false instead of throwing, so the cause is lost to
        // the caller.
        cloudClient = new AppFabricClient(conf, true);
      } catch(Exception e) {
        return false;
      }

      File file = new File(dstPath.toUri().getPath());
      // The local copy is removed only when the JVM exits.
      file.deleteOnExit();
      final ImmutablePair<Boolean, String> result =
        cloudClient.deploy(file, identifier.getAccountId(), identifier.getApplicationId(),identifier.getType());
      LOG.info("Deployed resource {} to cloud, Status : {}, hostname : {}, port : {}",
               new Object[] {file.toString(), result.getSecond(), remoteHost, remotePort});
      return result.getFirst();
    } catch (IOException e) {
      LOG.info("Failed deploying resource {} to cloud. Reason : {}", dstPath.toUri().toString(), e.getMessage());
      throw new FARServiceException(e.getMessage());
    }
  }

  /**
   * Resolves a file name within a directory, making sure the result stays inside that directory.
   */
  private static File resolveInDirectory(File dir, String name) throws IOException {
    // Canonical paths resolve "..", symlinks and absolute names. Appending the separator stops a
    // sibling such as "local2" from passing as inside "local". For example, "../x.jar" under
    // /a/local resolves to /a/x.jar and is rejected.
    File file = new File(dir, name);
    String dirPath = dir.getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    if (!file.getCanonicalPath().startsWith(dirPath)) {
      throw new IOException("Invalid resource file name " + name);
    }
    return file;
  }

  /**
   * Starts an asynchronous task to check and verify the jar.
   * @param regInfo
   */
  private void handleResourceVerification(final ResourceIdentifier resource, final ResourceRegInfo regInfo) {
    // Futures are keyed by start time in milliseconds. Two verifications started in the same
    // millisecond overwrite each other's entry, and entries are never removed here.
    Future<ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>>> future =
      Futures.future(new ResourceVerifierTask(regInfo), this.system.dispatcher());
    this.futures.put(System.currentTimeMillis(), future);

    // Got some success
    future.onSuccess(new OnSuccess<ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>>>() {
      @Override
      public void onSuccess(ImmutablePair<ResourceRegInfo, Collection<VerificationStatus>> data) {
        // Runs on a dispatcher thread, so registerResources can run concurrently with other
        // requests.
        FARServiceHandler.this.registerResources(resource, data.getFirst(), data.getSecond());
      }
    }, this.system.dispatcher());

    // Asynchronous trigger of failure.
    future.onFailure(new OnFailure() {
      public void onFailure(Throwable throwable) {
        LOG.warn(throwable.getMessage());
        FARServiceHandler.this.resourceManager.setResourceStatus(resource, ResourceStatus.newStatus
          (ResourceStatus.VERIFICATION_FAILURE, throwable.getMessage()));
      }
    }, this.system.dispatcher());

  }

  /**
   * Fails fast on the first verification failure or the first entity already RUNNING or STARTING.
   * The first registration failure unregisters every name gathered so far before the status is
   * set. A null collection leaves the status untouched.
   */
  public void registerResources(final ResourceIdentifier resource,
                                final ResourceRegInfo regInfo, Collection<VerificationStatus> stati) {
    if (stati == null) {
      return;
    }
    LOG.info("Resource {} has {} individual resource(s).", regInfo.getFilename(), stati.size());
    boolean allGood = true;
    for (VerificationStatus status : stati) {
      boolean success = status.getStatus();
      String account = resource.getAccountId();
      String app = getApplicationId(resource, status);
      String flow = status.getName();
      EntityType type = resource.getType();
      LOG.info("Resource '{}, app '{}', {} '{}' basic verification status : {}. Reason : {}.",
               new Object[] {regInfo.getFilename(), app, status.getResourceType(), flow, success,
                 status.getMessage()});

      // Check if flow is running currently
      FlowIdentifier identifier = new FlowIdentifier();
      identifier.setApplicationId(app);
      identifier.setFlowId(flow);
      identifier.setAccountId(account);
      identifier.setVersion(-1);
      identifier.setType(type);

      final FlowState state = this.flowZKHandler.getFlowStatus(identifier);
      // Returns with ALREADY_RUNNING before any registration, so nothing needs rolling back.
      if(state == FlowState.RUNNING || state == FlowState.STARTING) {
        LOG.warn("Account '{}', app '{}', {} '{}' is already starting / running. Please stop it first.",
                 new Object[] {account, app, status.getResourceType(), flow});
        this.resourceManager.setResourceStatus(resource, ResourceStatus.newStatus(ResourceStatus.ALREADY_RUNNING));
        return;
      }

      if (!success) {
        this.resourceManager.setResourceStatus(resource, ResourceStatus.newStatus(ResourceStatus.VERIFICATION_FAILURE,
                                                                                  status.getMessage()));
        allGood = false;
        break;
      }
    }
    if (!allGood) {
      return;
    }

    // register each flow/query in the meta data store
    List<ImmutablePair<String, String>> appsAndNames = Lists.newArrayList();
    // The name is recorded before registration so the entity that failed is also rolled back.
    for (VerificationStatus status : stati) {
      appsAndNames.add(
        new ImmutablePair<String, String>(getApplicationId(resource, status), status.getName()));

      // The identifier's type is set on the shared regInfo before each registration, so later
      // entities overwrite it. A status of neither kind keeps the previous allGood value and is
      // still added to the rollback list.
      if (status instanceof FlowVerificationStatus) {
        regInfo.getResourceIdenitifier().setType(EntityType.FLOW);
        allGood = registerOneFlow(resource, regInfo, ((FlowVerificationStatus)status).getDefinition());
      }
      else if (status instanceof QueryVerificationStatus) {
        regInfo.getResourceIdenitifier().setType(EntityType.QUERY);
        allGood = registerOneQuery(resource, regInfo, ((QueryVerificationStatus)status).getDefinition());
      }
      if (!allGood) {
        break;
      }
      // TODO else case must log an error about unknown status type
    }

    if (! allGood) {
      LOG.warn("Failed verification of resource {}.", regInfo.getFilename());
      this.resourceManager.setResourceStatus(resource,
                                             ResourceStatus.newStatus(ResourceStatus.VERIFICATION_FAILURE,
                                                                      "Failed registering resource."));
      // remove all flows registered, in order to leave no inconsistent state
      for (ImmutablePair<String, String> appAndFlow : appsAndNames) {
        // Unregisters each name through unregisterFlow, even for queries. Metadata written by
        // earlier successful steps is not removed.
        this.resourceManager.unregisterFlow(regInfo.getResourceIdenitifier().getAccountId(),
            appAndFlow.getFirst(), appAndFlow.getSecond(), regInfo.getResourceIdenitifier().getVersion());
      }
    } else {
      LOG.info("Resource {} was verified successfully.", regInfo.getFilename());
      this.resourceManager.setResourceStatus(resource, ResourceStatus.newStatus(ResourceStatus.DEPLOYED));
    }
  }

  /**
   * The resource's application; a resource uploaded without one registers each flow under the
   * application of its definition.
   */
  private static String getApplicationId(ResourceIdentifier resource, VerificationStatus status) {
    if (resource.isSetApplicationId() || !(status instanceof FlowVerificationStatus)) {
      return resource.getApplicationId();
    }
    return ((FlowVerificationStatus) status).getDefinition().getMeta().getApp();
  }

  /**
   * Returns the dataset names, or null on the first lookup or create failure or a type mismatch.
   * Datasets created before the failure remain. An existing dataset must have exactly the declared
   * type.
   */
  private List<String> registerDatasets(final Account account, final Map<String, String> datasets) {
    // register this flow's data sets, if any...
    List<String> datasetNames = Lists.newArrayList();
    for (Map.Entry<String, String> ds : datasets.entrySet()) {
      String name = ds.getKey();
      datasetNames.add(name);
      Dataset dataset = new Dataset(name);
      try {
        dataset = this.mds.getDataset(account, dataset);
      } catch (Exception e) {
        LOG.error(String.format("Error getting meta data for account %s and dataset %s: %s",
            account.getId(), name, e.getMessage()), e);
        return null;
      }
      // if dataset already exists, validate its Type and ignore...
      if (dataset.isExists()) {
        if (!ds.getValue().equals(dataset.getType())) {
          LOG.error("Dataset " + name + " has type " + ds.getValue() + " but is registered in meta " +
              "data with type " + dataset.getType());
          return null;
        }
        LOG.trace("Dataset " + name + " for account " + account.getId() +
            " already exists. No need to create it.");
        continue;
      }

      // no such dataset, create it.
      LOG.trace("Dataset " + name + " for account " + account.getId() + " " +
          "does not exist. Attempting to create it.");
      dataset.setName(name);
      dataset.setType(ds.getValue());
      try {
        if (!this.mds.assertDataset(account, dataset)) {
          LOG.error(String.format("createDataset failed for account %s and dataset %s.",
              account.getId(), name));
          return null;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error creating dataset %s for account %s: %s",
            name, account.getId(), e.getMessage()), e);
        return null;
      }
      LOG.trace("Dataset " + name + " for account " + account.getId() + " " +
          "successfully created.");
    }
    return datasetNames;
  }

  /**
   * This method does the following: <ol>
   * <li>Register this query's data sets, if any to DDS</li>
   * <li>Register this query with DDS</li>
   * <li>Register this query in the meta data store, if it doesn't already exist.
   *     If it exists, update it instead</li></ol>
   * @param resource the resource
   * @param regInfo the registration info
   * @param definition the query definition
   * @return true if successful, false otherwise
   */
  private boolean registerOneQuery(final ResourceIdentifier resource,
                                   final ResourceRegInfo regInfo, QueryDefinition definition) {
    final String accountId = resource.getAccountId();

    //  Step 1: register this query's data sets
    List<String> datasetNames = registerDatasets(new Account(accountId), definition.getDatasets());
    if (datasetNames == null) {
      return false;
    }

    // Step 2: register query with Discovery Service
    // TODO: Write a better retry logic.
    boolean regStatus = false;
    // Retries only on a false result. An exception from registerQuery escapes and ends the
    // verification callback.
    for(int tries = 0; tries < MAX_REGISTRATION_TRY_COUNT; tries++) {
      if(this.resourceManager.registerQuery(regInfo, definition)) {
        regStatus = true;
        break;
      }
    }

    if(!regStatus) {
      return regStatus;
    }

    // Step 3: Update the meta data store
    String queryId = definition.getServiceName();
    String app = resource.getApplicationId();

    // The query is keyed by its service name, which also serves as its id, name and service name.
    Query query = new Query(queryId, app);
    query.setName(queryId);
    query.setServiceName(queryId);
    query.setDatasets(datasetNames);

    // check whether the query exists
    boolean exists;
    try {
      exists = this.mds.getQuery(new Account(accountId), query).isExists();
    } catch (Exception e) {
      LOG.error(String.format("Error querying query %s meta data for account %s: %s",
          queryId, accountId, e.getMessage()), e);
      return false;
    }
    // if it exists... update
    if (exists) {
      try {
        if (this.mds.updateQuery(new Account(accountId), query)) {
          return true;
        } else {
          LOG.error(String.format(
              "Updating query %s meta data for account %s failed with: false",
              queryId, accountId));
          return false;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error updating query %s meta data for account %s: %s",
            queryId, accountId, e.getMessage()), e);
        return false;
      }
    } else {
      // otherwise... create
      try {
        if (this.mds.createQuery(new Account(accountId), query)) {
          return true;
        } else {
          LOG.error(String.format(
              "Creating query %s meta data for account %s failed",
              queryId, accountId));
          return false;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error creating query %s meta data for account %s: %s",
            queryId, accountId, e.getMessage()), e);
        return false;
      }
    }
  }

  /**
   * This method does the following: <ol>
   * <li>Assign queue names to each of the flow streams</li>
   * <li>Register this flow's input streams, if any, in the meta data store</li>
   * <li>Register this flow's data sets, if any, in the meta data store</li>
   * <li>Register this flow with DDS</li>
   * <li>Register this flow in the meta data store, if it doesn't already exist.
   *     If it exists, update it instead</li></ol>
   * @param resource the resource
   * @param regInfo the registration info
   * @param definition the flow definition
   * @return true if successful, false otherwise
   */
  private boolean registerOneFlow(ResourceIdentifier resource,ResourceRegInfo regInfo,
                                  FlowDefinition definition) {
    // Step 0: Data Fabric Changes for queue naming
    StreamNamer qualifier = new StreamNamerImpl();
    try {
      // Must run first, because it rewrites stream and queue names inside the definition, and the
      // later steps rely on the qualified names. Its failure sets VERIFICATION_FAILURE here; the
      // caller then overwrites that with its own failure message.
      if (!qualifier.name(definition)) {
        throw new IllegalStateException("A connection of flow " + definition.getMeta().getName() +
                                          " names an unknown flowlet or reuses a stream.");
      }
      // the above call modifies the definition (the streams and connections within the flowlets)
    } catch (Exception e) {
      this.resourceManager.setResourceStatus(resource,
                                             ResourceStatus.newStatus(ResourceStatus.VERIFICATION_FAILURE,
                                                                      e.getMessage()));

      LOG.warn("Stream to queue name assignment failed. Reason : {}", e.getMessage());
      return false;
    }

    // Step 1: register this flow's input streams
    Account account = null;
    List<String> streamNames = Lists.newArrayList();
    for (FlowStreamDefinition streamDef : definition.getFlowStreams()) {
      String name = streamDef.getName();
      streamNames.add(name);
      // Created only when a stream exists. Step 2 creates it otherwise, so it is never null from
      // then on.
      if (account == null) { // lazy creation
        account = new Account(resource.getAccountId());
      }
      Stream stream = new Stream(name);
      try {
        stream = this.mds.getStream(account, stream);
      } catch (Exception e) {
        LOG.error(String.format("Error getting meta data for account %s and stream %s: %s",
            resource.getAccountId(), name, e.getMessage()), e);
        return false;
      }
      // if stream already exists, ignore...
      if (stream.isExists()) {
        LOG.trace("Stream " + name + " for account " + resource.getAccountId() +
            " already exists. No need to create it.");
        continue;
      }

      // no such stream, create it.
      LOG.trace("Stream " + name + " for account " + resource.getAccountId() + " " +
          "does not exist. Attempting to create it.");
      stream.setName(name);
      try {
        if (!this.mds.assertStream(account, stream)) {
          LOG.error(String.format("createStream failed for account %s and stream %s.",
              resource.getAccountId(), name));
          return false;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error creating stream %s for account %s: %s",
            name, resource.getAccountId(), e.getMessage()), e);
        return false;
      }
      LOG.trace("Stream " + name + " for account " + resource.getAccountId() + " " +
          "successfully created.");
    }

    // Step 2: register this flow's data sets, if any...
    if (account == null) {
      account = new Account(resource.getAccountId());
    }
    List<String> datasetNames = registerDatasets(account, definition.getDatasets());
    if (datasetNames == null) {
      return false;
    }

    // Step 4: register flow with Discovery Service
    // TODO: Write a better retry logic.
    boolean regStatus = false;
    for(int tries = 0; tries < MAX_REGISTRATION_TRY_COUNT; tries++) {
      if(this.resourceManager.registerFlow(regInfo, definition)) {
        regStatus = true;
        break;
      }
    }

    if(!regStatus) {
      return regStatus;
    }

    // Step 5: register the flow in the meta data store
    String flowName = definition.getMeta().getName();
    String flowApp = resource.isSetApplicationId() ? resource.getApplicationId() : definition.getMeta().getApp();
    String accountId = resource.getAccountId();


    Flow flow = new Flow(flowName, flowApp);
    flow.setName(flowName);
    flow.setStreams(streamNames);
    flow.setDatasets(datasetNames);

    // check whether the flow exists
    boolean exists;
    try {
      exists = this.mds.getFlow(accountId, flowApp, flowName).isExists();
    } catch (Exception e) {
      LOG.error(String.format("Error querying flow %s meta data for account %s: %s",
          flowName, accountId, e.getMessage()), e);
      return false;
    }
    // if it exists... update
    if (exists) {
      try {
        if (this.mds.updateFlow(accountId, flow)) {
          return true;
        } else {
          LOG.error(String.format("Updating flow %s meta data for account %s failed with: false",
              flowName, accountId));
          return false;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error updating flow %s meta data for account %s: %s",
            flowName, accountId, e.getMessage()), e);
        return false;
      }
    } else {
      // otherwise... create
      try {
        if (this.mds.createFlow(accountId, flow)) {
          return true;
        } else {
          LOG.error(String.format("Creating flow %s meta data for account %s failed",
              flowName, accountId));
          return false;
        }
      } catch (Exception e) {
        LOG.error(String.format("Error creating flow %s meta data for account %s: %s",
            flowName, accountId, e.getMessage()), e);
        return false;
      }
    }
  }
}
