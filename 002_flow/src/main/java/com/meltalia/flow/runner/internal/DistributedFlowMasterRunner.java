package com.meltalia.flow.runner.internal;

import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.distributed.ApplicationMasterService;
import com.meltalia.common.service.distributed.ApplicationMasterSpecification;
import com.meltalia.common.service.distributed.TaskSpecification;
import com.meltalia.common.service.distributed.yarn.ApplicationMasterServiceImpl;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.ReConfigureParameters;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.Util;
import com.meltalia.flow.common.ZookeeperPaths;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.modifiers.FlowletDefinitionModifier;
import com.meltalia.flow.flowlet.runner.DistributedFlowletRunner;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.meltalia.flow.runner.AbstractMasterRunner;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Service;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the execution of flowlets within a single flow.
 */
public class DistributedFlowMasterRunner extends AbstractMasterRunner {

  /**
   * Instance of logger object.
   */
  public static final Logger Log = LoggerFactory.getLogger(DistributedFlowMasterRunner.class);

  /**
   * ApplicationMaster service.
   */
  ApplicationMasterService appMaster = null;

  /**
   * Hadoop configuration.
   */
  Configuration hadoopConf;

  /**
   * Path to the flow jar.
   */
  String jarPath = null;

  /**
   * Name of the flow jar.
   */
  String jarName = null;

  /**
   * Flow definition being executed.
   */
  FlowDefinition definition;

  /**
   * Collection of initial number of instances of each flowlet.
   */
  Map<String, Integer> flowletInstances = Maps.newHashMap();

  /**
   * Helper variable that holds a list of all the paths of all the flowlet instances.
   */
  List<String> instancePaths = Lists.newArrayList();

  /**
   * Constructs instance of {@code DistributedFlowMasterRunner}.
   */
  protected DistributedFlowMasterRunner(FlowIdentifier identifier, RunIdentifier runId, CConfiguration conf) {
    super(identifier, runId, conf);
    this.hadoopConf = new Configuration();
  }

  /**
   * Adjusts the number of instances of a flowlet as requested through zookeeper.
   */
  @Override
  protected void doReconfigure() throws MasterRunnerException {
    boolean allGood = true;
    boolean increasing = true; /* true if instances are being added and
                                * false if instances are being removed */
    Log.info("Reconfiguring a flow '{}'", getFlowIdentifier().getFlowId());
    setStatus(FlowState.RECONFIGURING);
    try {
      List<TaskSpecification> toBeAdded = Lists.newArrayList();
      List<TaskSpecification> toBeRemoved = Lists.newArrayList();
      List<String> newInstancePaths = Lists.newArrayList();

      FlowDefinition definition = getFlowDefinition();
      ReConfigureParameters parameter = flowZKHandler.getReconfigureParams(getFlowIdentifier());
      Log.info(String.valueOf(parameter));

      if(parameter == null) {
        Log.warn("No configure params were returned, hence no reconfigure performed.");
        return;
      }

      String flowletId = parameter.getFlowletId();
      int requestedInstances = parameter.getInstances();
      int currentInstances = flowZKHandler.getInstanceCount(getFlowIdentifier(), flowletId);
      if(requestedInstances == currentInstances){
        return;
      }

      FlowletDefinition flowletDefinition = getFlowletDefinition(definition, flowletId);

      if(flowletDefinition == null) {
        Log.warn("Request to adjust instance of flowlet '{}' failed as could not find the flowlet definition.", flowletId);
        return;
      }

      // The cast assumes every FlowletDefinition returned here also implements
      // FlowletDefinitionModifier; otherwise it throws ClassCastException. The new count is
      // written to the definition before any container changes, so it changes even if a later step
      // gives up.
      FlowletDefinitionModifier modifier = (FlowletDefinitionModifier) flowletDefinition;
      modifier.setInstances(requestedInstances);

      // Equal counts already returned above, so this branch only ever runs for a strict reduction.
      if(requestedInstances <= currentInstances) {
        int toRemoveCnt = currentInstances - requestedInstances;
        Log.info("Reducing {} instances for flowlet '{}'", toRemoveCnt, flowletId);
        List<TaskSpecification> taskSpecifications = appMaster.getSpecification().getTaskSpecifications();
        int count = 0;
        for(TaskSpecification taskSpecification : taskSpecifications) {
          String taskFlowletId = taskSpecification.getMeta("flowletid");
          if(taskFlowletId == null) {
            continue;
          }
          // Only the highest instance ids are removed, so the ids left run 0..requested-1.
          // Reading "instanceid" assumes every task tagged with "flowletid" also carries
          // "instanceid"; a missing value throws NumberFormatException from Integer.valueOf.
          if(taskFlowletId.equals(flowletId)
             && Integer.valueOf(taskSpecification.getMeta("instanceid")) >= requestedInstances) {
            int instanceId = Integer.valueOf(taskSpecification.getMeta("instanceid"));
            String path = buildInstanceZKPath(flowletId, instanceId);
            newInstancePaths.add(path);
            toBeRemoved.add(taskSpecification);
            count++;
          }
          // The count check runs after every task, matching or not, so the loop stops as soon as
          // toRemoveCnt tasks are chosen. If fewer matching tasks exist, fewer are removed than
          // requested.
          if(count >= toRemoveCnt) {
            break;
          }
        }
        increasing = false;
      } else {
        int toAddCnt = requestedInstances - currentInstances;
        Log.info("Adding {} more instances to flowlet '{}'.", toAddCnt, flowletId);
        for(int i = 0; i < toAddCnt; ++i){
          // New instance ids carry on from the current count. Example: current 3 and requested 5
          // give ids 3 and 4. This only avoids clashes if the existing ids run 0..current-1.
          int instanceId = currentInstances + i;
          TaskSpecification specification = createContainerSpec(
            flowletId,
            flowletDefinition.getResources().getMemoryInMB(),
            instanceId);
          String path = buildInstanceZKPath(flowletId, instanceId);
          newInstancePaths.add(path);
          toBeAdded.add(specification);
        }
      }

      // Wait for the pending containers to be allocated.
      boolean timeoutReached =
        Util.WatchWithTimeout(
          60 * 1000,
          500,
          new Function<Long, Boolean>() {
            @Override
            public Boolean apply(Long input) {
              Log.info("Waiting for pending tasks to be allocated. {} more to go.", appMaster.getPendingTasks());
              return appMaster.getPendingTasks() < 1;
            }
          });

      // Nothing has been drained or changed in zookeeper yet, so throwing here leaves every
      // flowlet running as before.
      if(timeoutReached) {
        throw new MasterRunnerException("Tasks still pending allocation of conatiners. Failed after waiting for 60 seconds.");
      }

      // All containers were allocated. Now we can go ahead and drain all flowlets in the flow.
      if(!flowZKHandler.atomicSet(instancePaths, "command", "DRAIN".getBytes())) {
        throw new MasterRunnerException("Unable to send command DRAIN to all flowlets.");
      }
      setStatus(FlowState.DRAINING);

      // Wait for upto 60 seconds for this command take effect.
      timeoutReached = Util.WatchWithTimeout(
        60 * 1000,
        500,
        new Function<Long, Boolean>() {
          @Override
          public Boolean apply(Long input) {
            return flowZKHandler.areAllFlowletInstances(instancePaths, FlowState.DRAINED);
          }
        });
      // Backing out by sending RUN returns without error, so the finally block sets RUNNING. The
      // definition's instance count has already been changed in memory by then. If RUN cannot be
      // sent, the flowlets stay drained and the finally block records FAILED.
      if(timeoutReached) {
        Log.warn("Timeout reached waiting for flowlets to drain. Cancelling reconfigure and moving the state back to running");
        if(!flowZKHandler.atomicSet(instancePaths, "command", "RUN".getBytes())) {
          allGood = false;
          throw new MasterRunnerException("Unable to send command RUN to all flowlets.");
        }
        return;
      }

      // All flowlets are drained. Store the new instance count and then add or remove
      // the flowlet instances through the app master.
      setStatus(FlowState.ADJUSTING);
      // The new count is stored before containers are added or removed. A restart then uses it,
      // because doConfigure picks the larger of the stored count and the definition count.
      flowZKHandler.setInstanceCount(getFlowIdentifier(), parameter.getFlowletId(), parameter.getInstances());

      if(increasing) {
        // Status and command nodes must exist before the tasks start, so the new flowlets find a
        // NOP command rather than a missing node.
        createInstanceZKPaths(newInstancePaths);
        appMaster.addTask(toBeAdded);

        // Wait for the new tasks to be allocated.
        timeoutReached = Util.WatchWithTimeout(
          120 * 1000,
          500,
          new Function<Long, Boolean>() {
            @Override
            public Boolean apply(Long input) {
              return appMaster.getPendingTasks() < 1;
            }
          });
      } else {
        // Initiate shutdown of all flowlets that requested to be shutdown.
        if(!flowZKHandler.atomicSet(newInstancePaths, "command", "STOP".getBytes())) {
          // The flowlets stay drained, so the finally block records FAILED.
          allGood = false;
          throw new MasterRunnerException("Failed to send stop to flowlets that have been asked to stop.");
        }
        appMaster.removeTask(toBeRemoved);

        // Wait for the containers to be returned back.
        timeoutReached =
          Util.WatchWithTimeout(
            120 * 1000,
            500,
            new Function<Long, Boolean>() {
              @Override
              public Boolean apply(Long input) {
                return appMaster.getPendingReleases() < 1;
              }
            });
      }

      // We fire into a run mode all the flowlets of the system.
      if(!flowZKHandler.atomicSet(instancePaths, "command", "RUN".getBytes())) {
        Log.error("Unable to move the flowlets into run mode. Stopping the flow.");
        allGood = false;
        // allGood is cleared so that the finally block records FAILED instead of RUNNING, even
        // after stop().
        stop();
      }

      Log.info("Instance paths before change {}", instancePaths);
      if(increasing) {
        instancePaths.addAll(newInstancePaths);
      } else {
        flowZKHandler.delete(newInstancePaths);
        instancePaths.removeAll(newInstancePaths);
      }
      Log.info("Instance paths after change {}", instancePaths);

      // Save the updated flow definition to zookeeper
      flowZKHandler.setFlowDefinition(id, definition);
      setStatus(FlowState.RECONFIGURED);
    } finally {
      if(!allGood) {
        setStatus(FlowState.FAILED);
      } else {
        setStatus(FlowState.RUNNING);
      }
    }
  }

  @Override
  protected void doConfigure() throws MasterRunnerException {
    // Retrieve the flow definition.
    Log.trace("Reading in flow definition for flow with identifier {}", getFlowIdentifier());
    definition = getFlowDefinition();
    if(definition == null) {
      String msg = String.format("Unable to retrieve flow definition for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.error(msg);
      throw new MasterRunnerException(msg);
    }

    // Retrieve the resources information
    Log.trace("Reading in flow resource info for identifier {}", getFlowIdentifier());
    ResourceRegInfo info = getResourceInfo();
    if(info == null) {
      String msg = String.format("Unable to retrieve flow resource info for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.error(msg);
      throw new MasterRunnerException(msg);
    }

    // Jar and Jar Path
    jarPath = info.getJarPath().toString();
    jarName = new File(jarPath).getName();

    ApplicationMasterSpecification.Builder builder = new ApplicationMasterSpecification.Builder();
    builder.addConfiguration(hadoopConf);

    for(FlowletDefinition flowlet : definition.getFlowlets()) {
      Log.info("Creating the task specification for flowlet {}", flowlet.getName());
      String  flowletId     = flowlet.getName();
      int     memory        = flowlet.getResources().getMemoryInMB();
      int     numInstances  = flowlet.getInstances();

      flowletInstances.put(flowletId, numInstances);

      // Get the instance count for this flowlet on previous run.
      int count = flowZKHandler.getInstanceCount(id, flowletId);
      // Whichever is larger wins: the definition count or the count stored by an earlier run.
      // Example: definition 2 and stored 4 give 4, so a scale-up from reconfigure survives a
      // restart.
      int finalNumInstances = (count > numInstances ? count : numInstances);
      Log.info("Definition instance count {}, Previous run instance count {}, Picking {} for flowlet '{}'.",
               numInstances, count, finalNumInstances, flowletId);

      // Add the specific number of instances for each flowlet.
      for(int i = 0; i < finalNumInstances; ++i) {
        // Instance ids here run from 0 to finalNumInstances-1, which doReconfigure relies on when
        // it numbers added instances from the current count.
        instancePaths.add(buildInstanceZKPath(flowletId, i));
        builder.addContainerGroupSpecification(createContainerSpec(flowletId, memory, i));
      }
    }

    builder.setShutdownHook(new Function<Void, Void>() {
      @Override
      public Void apply(Void input) {
        setStatus(FlowState.STOPPED);
        return null;
      }
    });

    // Zookeeper nodes are created before the app master exists, so every container sees its status
    // and command nodes when it starts.
    createInstanceZKPaths(instancePaths);
    appMaster = new ApplicationMasterServiceImpl(builder.create());
  }

  private void createInstanceZKPaths(List<String> paths) throws MasterRunnerException {
    try {
      for(String instancePath : paths) {
        // Each instance starts as UNDEFINED with a NOP command. A reused path from an earlier run
        // is overwritten, so no stale STOP or DRAIN survives.
        flowZKHandler.set(String.format("%s/status", instancePath), "UNDEFINED".getBytes(), true);
        flowZKHandler.set(String.format("%s/command", instancePath), "NOP".getBytes(), true);
      }
    } catch(Exception e) {
      Log.error(e.getMessage());
      throw new MasterRunnerException(e.getMessage());
    }
  }

  private String buildInstanceZKPath(String flowletId, int instanceId) {
    FlowIdentifier identifier = getFlowIdentifier();
    String flowletNode = ZookeeperPaths.construct("/meltalia/apps/%s/%s/%s/%d/flowlets/%s/instances",
                                                  identifier.getAccountId(), identifier.getApplicationId(),
                                                  identifier.getFlowId(), identifier.getVersion(), flowletId);
    // The path has the form <flowlet instances node>/<instanceId>. The reconfigure and stop logic
    // matches instances by this exact string.
    flowletNode = String.format("%s/%d", flowletNode, instanceId);
    return flowletNode;
  }

  private TaskSpecification createContainerSpec(String flowletId, int memory, int instanceId)
                                                            throws MasterRunnerException {
    Preconditions.checkNotNull(flowletId);
    Preconditions.checkArgument(memory > 0);
    Preconditions.checkArgument(instanceId >= 0);

    TaskSpecification.Builder builder = new TaskSpecification.Builder(hadoopConf);
    builder.addMeta("flowletid", flowletId);
    builder.addMeta("instanceid", String.valueOf(instanceId));
    builder.setUser(System.getenv("USER"));
    // The UUID keeps task ids unique, even when an instance id is reused after an earlier removal.
    builder.setId(flowletId + "-" + instanceId + "-" + UUID.randomUUID().toString());
    String cmd = createShellCommand(flowletId, instanceId);
    Log.info("Creating a flowlet run shell command : {}.", cmd);
    builder.addCommand(cmd);
    builder.addEnv("JAVA_HEAPMAX", "-Xmx" + Integer.toString(memory) + "m");
    builder.addEnv("JAVA_EXTRA_JARS", jarName);
    builder.addNamedResource("dummy.txt", "/tmp/dummy.txt");
    builder.setMemory(memory);
    // Each specification holds exactly one container, so one task stands for one flowlet instance.
    // Removing a task therefore removes a single instance.
    builder.setNumInstances(1);
    try {
      return builder.create();
    } catch(IOException e) {
      String msg = String.format("Error creating container specificationn for flow '%s', version %d: %s",
                                 getFlowName(), getVersion(), e.getMessage());
      Log.error(msg);
      throw new MasterRunnerException(msg, e);
    }
  }

  String createShellCommand(String flowletName, int instanceId) {
    final StringBuilder builder = new StringBuilder();
    builder.append("/opt/meltalia/bin/run-java ");
    builder.append(" ").append(DistributedFlowletRunner.class.getCanonicalName());
    builder.append(" ").append(Util.toShortName(getFlowIdentifier()));
    builder.append(" ").append(getRunId());
    builder.append(" ").append(flowletName);
    builder.append(" ").append(instanceId);
    // The <LOG_DIR> placeholder is left in the text, so that the process running the command can
    // substitute it.
    builder.append(" ").append("1><LOG_DIR>/stdout");
    builder.append(" ").append("2><LOG_DIR>/stderr");
    return builder.toString();
  }

  @Override
  protected void doStart() throws MasterRunnerException {
    ListenableFuture<Service.State> future = appMaster.start();
    Futures.addCallback(future, new FutureCallback<Service.State>() {
      @Override
      public void onSuccess(Service.State result) {
        // Now need to wait for all the flowlets to be in running state
        // If all went well then we declare that as running well.
        // Otherwise the flow is marked failed and stopped.
        new Thread(new Runnable() {
          @Override
          public void run() {
            String flowId = getFlowIdentifier().getFlowId();
            Log.info("Flow runner for flow '{}' waiting for all it's flowlets to come up", flowId);
            boolean timeoutReached =
              Util.WatchWithTimeout(
                120 * 1000 /* 2 Minutes */,
                500 /* 500ms  */,
                new Function<Long, Boolean>() {
                  @Override
                  public Boolean apply(Long input) {
                    return flowZKHandler.areAllFlowletInstances(getFlowIdentifier(), FlowState.RUNNING);
                  }
                }
              );
            if(timeoutReached) {
              Log.info("Timeout reached for starting the flow '{}'. Shutting it down.", flowId);
              setStatus(FlowState.FAILED);
              stop();
            } else {
              Log.info("All flowlets for flow '{}' have been successfully started.", flowId);
              setStatus(FlowState.RUNNING);
            }
          }
        }).start();
      }

      @Override
      public void onFailure(Throwable t) {
        Log.info(t.getMessage());
        setStatus(FlowState.FAILED);
      }
    });
  }

  @Override
  protected void doStop() throws MasterRunnerException {
    Log.info("Flow runner for flow {} has been requested to be shutdown.", getFlowIdentifier().getFlowId());

    // Ask all flowlets in the flow to stop.
    if(!flowZKHandler.atomicSet(instancePaths, "command", "STOP".getBytes())) {
      Log.warn("Unable to send command STOP to all running flowlets");
    }

    // Wait for upto 10 seconds for this command take effect.
    boolean timeoutReached = Util.WatchWithTimeout(
      10 * 1000,
      500,
      new Function<Long, Boolean>() {
        @Override
        public Boolean apply(Long input) {
          // The stop wait is 10 seconds, even though the warning below says 60. Status is set to
          // STOPPED and the app master is stopped whether or not the flowlets confirmed.
          return flowZKHandler.areAllFlowletInstances(getFlowIdentifier(), FlowState.STOPPED);
        }
      });
    if(timeoutReached) {
      Log.warn("Waited for 60 seconds for flowlets to shutdown. Forcing the shutdown of flowlets.");
    }

    setStatus(FlowState.STOPPED);
    appMaster.stop();
  }

  /**
   * Periodically is called to update the state of the flowlet master runner and allows
   * to perform various operations depending on state of the runner.
   * @throws MasterRunnerException
   */
  @Override
  protected void doMonitor() throws MasterRunnerException {
    Service.State state = appMaster.state();
    // Once the app master has terminated or failed, the runner stops itself. This ends the polling
    // loop in main.
    if(state == Service.State.TERMINATED || state == Service.State.FAILED) {
      stop();
    }
  }

  /**
   * Start point for the distributed flow runner process.
   *
   * @param args flow id and run id
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // Exactly two arguments are required: the short-form flow id and the run id.
    if(args.length != 2) {
      Log.error("Unexpected command line arguments: " + Arrays.toString(args) + ". Expecting <flow id> <run id>");
      System.err.println("Unexpected command line arguments: " + Arrays.toString(args) + ". Expecting <flow id> <run id>");
      System.exit(1);
    }

    FlowIdentifier flowId = null;
    try {
      flowId = Util.fromShortName(args[0]);
    } catch(IllegalArgumentException e) {
      Log.error("Ill-formed flow identifier in argument '" + args[0] + "'.");
      System.err.println("Ill-formed flow identifier in argument '" + args[0] + "'.");
      System.exit(1);
    }

    String runId = args[1];

    Log.info("Starting Distributed Flow Runner (DFR) - Flow Id '{}', Run Id '{}'", flowId, runId);

    // Creates an instance of the configuration object for meltalia.
    CConfiguration config = CConfiguration.create();

    // Creates an instance of distributed flow runner.
    DistributedFlowMasterRunner flowRunner = new DistributedFlowMasterRunner(flowId, new RunIdentifier(runId), config);

    try {
      flowRunner.start();
      Log.info("DFR started successfully.");
      // The runner is polled every 100 ms until it is no longer running. The process then exits
      // with 0 whether it stopped normally or after a failure.
      while(flowRunner.isRunning()) {
        flowRunner.monitor();
        Util.sleep(100L);
      }
      Log.info("DFR has been shutdown successfully");
      System.exit(0);
    } catch(MasterRunnerException e) {
      flowRunner.stop();
      Log.error("Failed to start flow runner for flow with identifier {}. Reason : {}", flowId, e.getMessage());
      System.exit(1);
    }
  }
}
