package com.meltalia.flow.manager.server.internal;

import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.FlowletStatus;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.meltalia.flow.runner.AbstractMasterRunner;
import com.meltalia.flow.runner.internal.InMemoryFlowMasterRunner;
import com.meltalia.flow.runner.internal.InMemoryQueryMasterRunner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.netflix.curator.framework.CuratorFramework;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flow Service Handler that mimic the talking to the distributed service.
 */
public final class InMemoryFlowServiceHandler extends AbstractFlowServiceHandler {
  private static final Logger LOG = LoggerFactory.getLogger(InMemoryFlowServiceHandler.class);
  private static final int MAX_FLOWLET_INSTANCES = 5;

  /**
   * Set only after every runner has been asked to stop; read without locking from other threads.
   */
  private volatile boolean abort;
  private volatile boolean stopped;

  /** stores the runners of the flow. **/
  private final Map<FlowIdentifier, AbstractMasterRunner> runnerMap = Maps.newConcurrentMap();

  /** status of flowlets, keyed by flowlet and flow. **/
  private final Map<ImmutablePair<String, FlowIdentifier>, FlowletStatus> flowletStatus = Maps.newConcurrentMap();

  /** Meltalia data fabric operation executor. **/
  private final OperationExecutor operationExecutor;

  /**
   * Constructor to create the handler with the curator framework and configuration.
   *
   * @param curatorFramework to be used with zookeeper.
   * @param conf configuration.
   * @param executor operation executor used by the runners.
   */
  public InMemoryFlowServiceHandler(CuratorFramework curatorFramework,
                                    CConfiguration conf,
                                    OperationExecutor executor) {
    // The delegated constructor already clears the ZooKeeper status, so this second clear repeats
    // that step.
    this(curatorFramework, conf, executor, Executors.newCachedThreadPool());
    // Clearing here means flow states from an earlier process are not reported as running.
    getFlowZKHandler().clearZKStatus();
  }

  /**
   * Constructor to create the handler with the curator framework, configuration and executor service for managing
   * threads.
   *
   * @param curatorFramework to be used with zookeeper.
   * @param conf configuration.
   * @param executor operation executor used by the runners.
   * @param threadPool Executor service to be used for threaded operations.
   */
  public InMemoryFlowServiceHandler(CuratorFramework curatorFramework,
                                    CConfiguration conf,
                                    OperationExecutor executor,
                                    ExecutorService threadPool) {
    super(curatorFramework, conf, threadPool);
    this.operationExecutor = executor;
    getFlowZKHandler().clearZKStatus();
  }

  /**
   * Abort the process.
   *
   * @param cause of the abort.
   * @param e the exception that caused the abort.
   */
  public void abort(String cause, Throwable e) {
    LOG.trace("Aborting single node flow service handler ...");
    LOG.error(cause);
    // A runner that fails to stop is logged and skipped so the remaining flows are still stopped.
    for(Map.Entry<FlowIdentifier, AbstractMasterRunner> runner : runnerMap.entrySet()) {
      LOG.trace("Aborting flow {}.", runner.getKey());
      try {
        runner.getValue().stop();
      } catch (MasterRunnerException e1) {
        LOG.warn("Failed to abort flow {}. Reason : {}", runner.getKey(), e1.getMessage());
      }
    }
    abort = true;
  }

  /**
   * Returns true if the process is aborted.
   *
   * @return true an abort has been issued; false otherwise.
   */
  public boolean isAborted() {
    return abort;
  }

  /**
   * Stops the process.
   *
   * @param cause for stopping.
   */
  @Override
  public void stop(String cause) {
    Preconditions.checkNotNull(cause);
    // A second stop is a no-op, so runners are stopped at most once per stop request.
    if(isStopped()) {
      LOG.trace("Single node flow service handler has been stopped.");
      return;
    }

    LOG.trace("Aborting single node flow service handler ...");
    LOG.info(cause);
    for(Map.Entry<FlowIdentifier, AbstractMasterRunner> runner : runnerMap.entrySet()) {
      LOG.info("Aborting flow {}.", runner.getKey());
      try {
        runner.getValue().stop();
      } catch (MasterRunnerException e1) {
        LOG.warn("Failed while aborting flow {}.", runner.getKey(), e1.getMessage());
      }
    }
    // Set after the loop, so start and stop requests arriving during shutdown are still accepted.
    stopped = true;
  }

  /**
   * Returns true if the event has been stopped.
   *
   * @return true if the event has been stopped; false otherwise.
   */
  public boolean isStopped() {
    return stopped;
  }

  /**
   * Start a flow.
   *
   * @param identifier of a flow.
   * @return RunIdentifier of the started run.
   * @throws com.meltalia.flow.manager.stubs.FlowServiceException for any internal server errors.
   */
  @Override
  public RunIdentifier start(final FlowIdentifier identifier) throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    if(isStopped()) {
      LOG.trace("Single node flow service handler has been stopped.");
      throw new FlowServiceException("Single node flow service handler has been stopped.");
    }

	// The version must be resolved before the running check, since runnerMap is keyed by the full
	// identifier.
	setVersionToLatest(identifier);

    // Only one runner per identifier is kept; a second start would overwrite the map entry and
    // leak the first runner.
    if (isFlowRunning(identifier)) {
      LOG.warn("Flow with same identifier {} has been already started, but request to start it again has arrived.",
               identifier);
      throw new FlowServiceException("Flow with same identifier has been running");
    }

    LOG.info("Starting flow : {}", identifier);
    //Send a no-op command to the flow.
    getFlowZKHandler().sendCommandToFlow(identifier, "NOP");

	//run id is created here so the same id is put in the runnerMap
	RunIdentifier runId = createRunId();

    //Store descriptor
    storeRunDescriptor(identifier, new RunDescriptor(runId.getId()));

    //Launch flow
    AbstractMasterRunner runner = null;
    // Only FLOW and QUERY types get a runner; any other type leaves runner null and fails at
    // setRunId.
    if(identifier.getType() == EntityType.FLOW) {
      runner = new InMemoryFlowMasterRunner(identifier, getConf(), operationExecutor);
    } else if ( identifier.getType() == EntityType.QUERY) {
      runner = new InMemoryQueryMasterRunner(identifier, getConf(), operationExecutor);
    }
    // The same run id is stored in the descriptor, set on the runner and returned, so status
    // reports match.
    runner.setRunId(runId);
    try {
      runner.start();
    } catch (MasterRunnerException e) {
      throw new FlowServiceException(e.getMessage());
    }
    // The runner is registered only after a successful start, so a failed start leaves no entry
    // behind.
    runnerMap.put(identifier, runner);

    return new RunIdentifier(runId);
  }

  /**
   * Stop a flow.
   *
   * @param identifier of a flow.
   * @return RunIdentifier of the run being stopped.
   * @throws com.meltalia.flow.manager.stubs.FlowServiceException for any internal server errors.
   */
  @Override
  public RunIdentifier stop(final FlowIdentifier identifier) throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    if(isStopped()) {
      LOG.trace("Single node flow service handler has been stopped.");
      throw new FlowServiceException("Single node flow service handler has been stopped");
    }

    LOG.info("Shutting down flow : {}", identifier);
	setVersionToLatest(identifier);

    // Only flows started by this handler can be stopped; ZooKeeper state alone is not enough.
    if(!runnerMap.containsKey(identifier)) {
      LOG.warn("Identifier {}, does not exist in the list of flows started.", identifier);
      throw new FlowServiceException("Identifier " + identifier + ", does not exist in the list of flows started.");
    }

    //Send command to flow for shutdown.
    boolean status = getFlowZKHandler().sendCommandToFlow(identifier, "STOP");
    // If the STOP command cannot be delivered, the runner is left registered and running.
    if(! status) {
      throw new FlowServiceException("Failed to stop flow. " + identifier.toString());
    }

    // create runIdentifier
	final AbstractMasterRunner runner = runnerMap.get(identifier);
	final RunIdentifier runIdentifier = new RunIdentifier(runner.getRunId());

	// schedule a thread to monitor the object and force stop the flow
	getExecutorService().submit(new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        FlowState state = getFlowZKHandler().getFlowStatus(identifier);
        int tries = 0;
        // The flow gets one 5000 ms grace period; if it is still not STOPPED after the first
        // sleep, the runner is stopped directly.
        while(state != FlowState.STOPPED) {
          try {
            Thread.sleep(5000);
            tries++;
            state = getFlowZKHandler().getFlowStatus(identifier);
            //If the service has has not shutdown in 5 seconds.
            if( tries == 1 && state != FlowState.STOPPED) {
              LOG.info("Forcing shutdown of flow {}.", identifier);
              runner.stop();
              break;
            }
          } catch (InterruptedException e) {
            /* do nothing */
          }
        }
        // The entry is removed whether the flow stopped itself or was forced, so the identifier
        // can be started again; a runner started since then keeps its entry.
        runnerMap.remove(identifier, runner);
        return true;
      }
    });
    return runIdentifier;
  }

  @Override
  public FlowStatus status(FlowIdentifier identifier) throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    FlowStatus status = new FlowStatus();
	setVersionToLatest(identifier);
	LOG.trace("Checking status of flow : {}.", identifier);
    FlowState state = getFlowZKHandler().getFlowStatus(identifier);
    status.setApplicationId(identifier.getApplicationId());
    status.setFlowId(identifier.getFlowId());
	status.setVersion(identifier.getVersion());
	// A flow with no registered runner reports an empty run id instead of failing.
	if(! runnerMap.containsKey(identifier)) {
      status.setRunId(new RunIdentifier(""));
    } else {
      status.setRunId(new RunIdentifier(runnerMap.get(identifier).getRunId()));
    }
    status.setStatus(state.getState());
    return status;
  }

  @Override
  public void setInstances(FlowIdentifier identifier, String flowletId, int instances) throws FlowServiceException {
    Preconditions.checkNotNull(identifier);
    // Counts outside 1 to MAX_FLOWLET_INSTANCES are ignored with a warning; no exception reaches
    // the caller.
    if(instances < 1) {
      LOG.warn("Number of instances of flowlets in SingleNode server has to be be at least 1.");
      return;
    }

    if (instances > MAX_FLOWLET_INSTANCES) {
      LOG.warn("Number of instances of flowlets in SingleNode server are limited to {}.", MAX_FLOWLET_INSTANCES);
      return;
    }

    setVersionToLatest(identifier);
    // Only a flow runner has flowlets; a query runner is treated as no flow.
    AbstractMasterRunner master = runnerMap.get(identifier);
    InMemoryFlowMasterRunner runner = master instanceof InMemoryFlowMasterRunner ? (InMemoryFlowMasterRunner) master : null;
    if(runner != null) {
      LOG.info("Reconfiguring flow {}, Setting instances of flowlet {} to {}",
               identifier.getFlowId(), flowletId, instances);
      runner.doReconfigure(flowletId, instances);
    } else {
      LOG.warn("Flow needs to be started before number of flowlet instances can be changed.");
    }
  }
}
