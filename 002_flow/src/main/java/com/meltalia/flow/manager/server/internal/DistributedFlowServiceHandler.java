package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.flow.FlowRunner;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.distributed.ClientService;
import com.meltalia.common.service.distributed.ClientSpecification;
import com.meltalia.common.service.distributed.yarn.ClientServiceImpl;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.utils.JarFinder;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.ReConfigureParameters;
import com.meltalia.flow.common.Util;
import com.meltalia.flow.manager.server.FlowServiceHandler;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.meltalia.flow.runner.internal.DistributedFlowMasterRunner;
import com.meltalia.flow.runner.internal.DistributedQueryMasterRunner;
import com.google.common.base.Enums;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.io.Closeables;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Service;
import com.netflix.curator.framework.CuratorFramework;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link FlowServiceHandler}, handles starting of actual
 * running flows on the cluster. Starting of flows is implemented as YARN
 * applications, which are managed by {@link com.meltalia.common.service.distributed.yarn.ClientServiceImpl}.
 */
public class DistributedFlowServiceHandler extends AbstractFlowServiceHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DistributedFlowServiceHandler.class);

  /**
   * Cache of flows being run or executed, mapping each flow to its run id and a client
   * connected to its application master.
   */
  private static Cache<FlowIdentifier, ImmutablePair<String, ClientService>> flowCache = null;
  private final Configuration hadoopConf = new Configuration();

  /**
   * Uses an unbounded cached thread pool when no executor is supplied.
   */
  public DistributedFlowServiceHandler(CuratorFramework client, CConfiguration conf) {
    this(client, conf, Executors.newCachedThreadPool());
  }

  public DistributedFlowServiceHandler(CuratorFramework client, CConfiguration conf, ExecutorService service) {
    super(client, conf, service);

    // Each construction replaces the shared static cache, so entries cached through an earlier
    // instance are dropped. Entries expire 10 minutes after their last access, and at most 10000
    // flows are held. Both the loader and the per-call Callables resolve through getClientService.
    flowCache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterAccess(10, TimeUnit.MINUTES)
      .build(
        new CacheLoader<FlowIdentifier, ImmutablePair<String, ClientService>>() {
          @Override
          public ImmutablePair<String, ClientService> load(FlowIdentifier id) throws Exception {
            return getClientService(id);
          }
        }
      );
  }

  /**
   * Helper method for gettings a connection to the running app-master of flows and queries in yarn.
   *
   * @param identifier instance of {@link FlowIdentifier} for which application master is requested.
   * @return a pair of flow-runid and client connected to app-master running flow specified in
   *         <code>identifier</code>.
   * @throws Exception if the run descriptor for the flow is not yet available.
   */
  private ImmutablePair<String, ClientService> getClientService(FlowIdentifier identifier) throws Exception {

    // Throws when no run descriptor is stored yet. A Guava cache caches no value for a failed
    // load, so the next lookup retries, and callers see the failure as an ExecutionException.
    RunDescriptor runDescriptor = retrieveRunDescriptor(identifier);
    if(runDescriptor != null) {
      // Builds a new client for every cache load, attached to the YARN application id kept in the
      // run descriptor.
      ClientService service = new ClientServiceImpl(runDescriptor.getApplicationId(), hadoopConf);
      return new ImmutablePair<String, ClientService>(runDescriptor.getRunId(), service);
    }
    throw new Exception("Run descriptor for this flow is not yet available.");
  }

  /**
   * Starts a flow in distributed mode.
   *
   * @param identifier instance of {@link FlowIdentifier}
   * @return run identifier of the started flow.
   * @throws FlowServiceException is thrown on valiations errors and system failures.
   */
  @Override
  public RunIdentifier start(final FlowIdentifier identifier) throws FlowServiceException {
    // Resolves the version before the running check, so the check and the new run refer to the
    // latest version.
    setVersionToLatest(identifier);

    LOG.info("Starting flow {}.", identifier.toString());
    // A flow that is already running is rejected rather than started a second time.
    if(isFlowRunning(identifier)) {
      LOG.warn("An attempt has been made to run a flow with identifier {} that is already running", identifier);
      throw new FlowServiceException("Previous instance of the flow you trying to start is already. " +
                                       "Please stop that first.");
    }

    // The same run id goes into the shell command and into the run descriptor stored once startup
    // succeeds.
    final RunIdentifier runId = createRunId();
    ClientSpecification.Builder builder = new ClientSpecification.Builder();
    addAppMasterResources(builder);

    builder.setApplicationName(Util.toShortName(identifier));
    builder.setConfiguration(hadoopConf);
    builder.setMemory(memoryForAppMaster());
    // The heap limit equals the container memory, for example "-Xmx512m" with the default of 512.
    builder.addEnvironment("JAVA_HEAPMAX", "-Xmx" + memoryForAppMaster() + "m");
    builder.addCommand(createShellCommand(identifier, runId.getId()));
    ClientSpecification spec;

    try {
      spec = builder.create();
    } catch (IOException e) {
      LOG.error("Failed to create the client specification. Reason : {}", e.getMessage());
      throw new FlowServiceException(e.getMessage());
    }

    // NOTE: No operations should be allowed for the flow until we setup it completely. So we set it to a NOP
    // right now.
    getFlowZKHandler().sendCommandToFlow(identifier, "NOP");

    // This is the connection to AM.
    final ClientService clientService = new ClientServiceImpl(spec);
    // Start is asynchronous, and this method returns before the application master is up. Until
    // onSuccess stores the run descriptor, stop and status cannot resolve a run id for this flow.
    ListenableFuture<Service.State> future = clientService.start();
    Futures.addCallback(future, new FutureCallback<Service.State>() {
      @Override
      public void onSuccess(Service.State result) {
        LOG.debug("Flow with identifier {} starting in distributed mode.", identifier);
        boolean status  = storeRunDescriptor(identifier, new RunDescriptor(clientService.getApplicationId(),
                                                                           runId.getId()));
        // Drops any pair cached for an earlier run, so the next lookup reads the new descriptor.
        flowCache.invalidate(identifier);
        if(!status) {
          LOG.warn("Unable to store run descriptor in zookeeper. Flow Identifier {}, Run ID {}, Application ID {}",
                   new Object[] {identifier, runId, clientService.getApplicationId().toString()});
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // Marks the run FAILED. The NOP command sent before start is left in place.
        getFlowZKHandler().setFlowStatus(identifier, runId, FlowState.FAILED);
        LOG.warn("Flow with identifier {} failed starting. Reason : {}", identifier, t.getMessage());
      }
    });

    return new RunIdentifier(runId);
  }

  private void addAppMasterResources(ClientSpecification.Builder builder) {
    builder.addNamedResource("flow.jar", JarFinder.getJar(DistributedFlowMasterRunner.class));
    builder.addNamedResource("flow-api.jar", JarFinder.getJar(FlowRunner.class));
  }

  /**
   * Stops a flow running in distributed mode. It is expected that the caller has
   * the right access and control to terminate the flow, no authorization is performed.
   *
   * @param identifier instance of {@link FlowIdentifier}
   * @return run identifier of the flow.
   * @throws FlowServiceException is thrown on valiations errors and system failures.
   */
  @Override
  public RunIdentifier stop(final FlowIdentifier identifier) throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    LOG.info("Stopping flow {}.", identifier.toString());
    setVersionToLatest(identifier);

    ImmutablePair<String,ClientService> runIdService;
    try {
      // The lookup comes before the running check. A flow with no stored run descriptor therefore
      // raises FlowServiceException instead of returning.
      runIdService = flowCache.get(identifier, new Callable<ImmutablePair<String, ClientService>>() {
        @Override
        public ImmutablePair<String, ClientService> call() throws Exception {
          return getClientService(identifier);
        }
      });
      String runId = runIdService.getFirst();
      // A flow that is not running gets its stored run id back, and no STOP is sent.
      if(!isFlowRunning(identifier)) {
        return new RunIdentifier(runId);
      }
      // Status is set to STOPPING before the STOP command goes out.
      getFlowZKHandler().setFlowStatus(identifier, new RunIdentifier(runId), FlowState.STOPPING);
      boolean status = getFlowZKHandler().sendCommandToFlow(identifier, "STOP");
      if(!status) {
        throw new FlowServiceException("Failed to stop flow. " + identifier.toString());
      }
      // The entry is invalidated only after STOP was sent successfully.
      flowCache.invalidate(identifier);
    } catch (ExecutionException e) {
      throw new FlowServiceException(e.getMessage());
    }

    return new RunIdentifier(runIdService.getFirst());
  }

  /**
   * Returns the flow status.
   *
   * @param identifier instance of {@link FlowIdentifier}
   * @return status of the flow.
   * @throws FlowServiceException is thrown on valiations errors and system failures.
   */
  @Override
  public FlowStatus status(final FlowIdentifier identifier) throws FlowServiceException {
    // Stays empty when the flow is DEPLOYED or has no run descriptor yet.
    String runId = "";
    Preconditions.checkNotNull(identifier);
    setVersionToLatest(identifier);

    FlowState state = getFlowZKHandler().getFlowStatus(identifier);

    // If the state is DEPLOYED, it means the flow hasn't run, hence there is no runid.
    if(state != FlowState.DEPLOYED) {
      try {
        ImmutablePair<String,ClientService> runIdService = flowCache.get(identifier, new Callable<ImmutablePair<String, ClientService>>() {
          @Override
          public ImmutablePair<String, ClientService> call() throws Exception {
            return getClientService(identifier);
          }
        });
        runId = runIdService.getFirst();
      } catch (ExecutionException e) {
        // The failure is swallowed, and the status is still returned with an empty run id.
        LOG.debug("Flow has not been started, so there is no associated run id.");
      }
    }

    FlowStatus status = new FlowStatus();
    status.setApplicationId(identifier.getApplicationId());
    status.setFlowId(identifier.getFlowId());
    status.setVersion(identifier.getVersion());
    status.setRunId(new RunIdentifier(runId));
    status.setStatus(state.getState());
    return status;
  }

  /**
   * Sets the number of instances for a given flowlet.
   *
   * @param identifier instance of {@link FlowIdentifier}
   * @param flowletId id of the flowlet to reconfigure.
   * @param instances number of instances to set.
   * @throws FlowServiceException is thrown on valiations errors and system failures.
   */
  @Override
  public void setInstances(final FlowIdentifier identifier, final String flowletId, final int instances)
      throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    LOG.info("Reconfiguring flow {}, Setting instances of flowlet {} to {}",
             new Object[] {identifier.getFlowId(), flowletId, instances});
    setVersionToLatest(identifier);

    ReConfigureParameters parameters = new ReConfigureParameters();
    parameters.setFlowletId(flowletId);
    parameters.setInstances(instances);
    // The parameters are written before the RECONFIGURE command, so they exist when the flow acts
    // on it. The command's own result is ignored.
    if(!getFlowZKHandler().setReconfigureParams(identifier, parameters)) {
      throw new FlowServiceException("Unable to communicate reconfiguration params to backend systems.");
    }

    getFlowZKHandler().sendCommandToFlow(identifier, "RECONFIGURE");
  }

  /**
   * Abort the server
   *
   * @param message Reason for the abort.
   * @param cause Underlying exception for the reason for abort.
   */
  public void abort(String message, Throwable cause) {
    // No specific actions here for abort.
  }

  /**
   * @return Returns true if the server has been aborted.
   */
  public boolean isAborted() {
    return false;
  }

  /**
   * Stops the server.
   *
   * @param why Reason for stopping.
   */
  @Override
  public void stop(String why) {
   // Only logs. It stops no flows and releases no cached clients.
   LOG.info("Distrubuted Flow Service handler has been requested to be stopped.");
    // Running flows are left untouched.
    LOG.info("All the flows that are running will continue running.");
  }

  /**
   * @return Returns true if the server has been stopped.
   */
  public boolean isStopped() {
    return false;
  }

  /**
   * Example result: "/opt/meltalia/bin/run-java  <runner class> <short name> <runId>
   * 1><LOG_DIR>/stdout 2><LOG_DIR>/stderr". For a type other than FLOW or QUERY, no runner class
   * is added. The <LOG_DIR> token is passed through unchanged.
   */
  private String createShellCommand(FlowIdentifier identifier, String runId) {
    StringBuilder builder = new StringBuilder();
    builder.append("/opt/meltalia/bin/run-java ");

    if(identifier.getType() == EntityType.FLOW) {
      builder.append(" ").append(DistributedFlowMasterRunner.class.getCanonicalName());
    } else if(identifier.getType() == EntityType.QUERY) {
      builder.append(" ").append(DistributedQueryMasterRunner.class.getCanonicalName());
    }

    builder.append(" ").append(Util.toShortName(identifier));
    builder.append(" ").append(runId);
    builder.append(" ").append("1><LOG_DIR>/stdout");
    builder.append(" ").append("2><LOG_DIR>/stderr");
    return builder.toString();
  }

  /**
   * A fixed 512 MB, used for both the container memory and the -Xmx heap setting.
   */
  int memoryForAppMaster() {
    return 512;
  }

  /**
   * Main entry point for the application manager. The command line arguments are to be specified as follows:
   *
   * <code>FlowServiceHandler applicationId flowId accountId type [version]</code>
   *
   * @param args command line arguments.
   */
  public static void main(String[] args) throws IOException {
    // The type must match an EntityType constant name exactly. A fifth argument, if given, must
    // parse as an int.
    if(args.length < 4 || !Enums.getIfPresent(EntityType.class, args[3]).isPresent()
       || (args.length > 4 && Ints.tryParse(args[4]) == null)) {
      System.err.println("Usage: DistributedFlowServiceHandler applicationId flowId accountId type [version]");
      System.exit(1);
    }
    Preconditions.checkNotNull(args[0]);
    Preconditions.checkNotNull(args[1]);
    Preconditions.checkNotNull(args[2]);

    String applicationId = args[0];
    String flowId = args[1];
    String accountId = args[2];

    String type = args[3];
    // -1 when no version is given. start resolves the version to the latest in any case.
    int version = -1;
    if(args.length > 4) {
      version = Integer.parseInt(args[4]);
    }

    FlowIdentifier identifier = new FlowIdentifier(accountId, applicationId, flowId, version);
    identifier.setType(Enum.valueOf(EntityType.class, type));
    CConfiguration conf = CConfiguration.create();
    String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
    CuratorFramework client = ZookeeperClientProvider.getClient(zkEnsemble, 10, 1000);

    FlowServiceHandler handler = new DistributedFlowServiceHandler(client, conf);
    try {
      handler.start(identifier);
      try {
        // start returns before the run descriptor is stored. If it is still missing after 20 s,
        // stop fails and the catch path exits with 1.
        Thread.sleep(20000);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      handler.stop(identifier);
      Closeables.closeQuietly(client);
    } catch (FlowServiceException e) {
      // stop(String) only logs here. The client is closed before exiting with status 1.
      handler.stop(e.getMessage());
      Closeables.closeQuietly(client);
      e.printStackTrace();
      System.exit(1);
    }
  }
}
