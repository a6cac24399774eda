package com.meltalia.flow.runner.internal;

import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.classloader.JarResourceException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.options.Option;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.StreamType;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.modifiers.FlowletDefinitionModifier;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.FlowletRef;
import com.meltalia.flow.flowlet.runner.FlowletRunner;
import com.meltalia.flow.flowlet.runner.FlowletRunnerFactory;
import com.meltalia.flow.flowlet.runner.InMemoryFlowletRunner;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.runner.AbstractMasterRunner;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link InMemoryFlowMasterRunner} is a {@link AbstractMasterRunner} that
 * manages the life cycle of a FLOW within user JVM.
 */
public final class InMemoryFlowMasterRunner extends AbstractMasterRunner {

  /**
   * Logger.
   */
  private static Logger Log = LoggerFactory.getLogger(InMemoryFlowMasterRunner.class);

  /**
   * FlowletRunners per flowlet name, loaded at configure time.
   */
  private final Map<String, List <FlowletRunner>> flowletRunners = Maps.newHashMap();

  /**
   * Counter for flowlet instance ids.
   */
  private static AtomicInteger instId = new AtomicInteger(0);

  /**
   * Map of flowlets and their names loaded in memory for quick retrieval.
   */
  private final Map<String, Flowlet> flowletMap = Maps.newHashMap();

  /**
   * Thread pool for executing the flow based on flowlet definitions provided.
   */
  private final ExecutorService executorService;

  /**
   * Operation execution to be used.
   */
  private final OperationExecutor operationExecutor;

  /**
   * Flow definition.
   */
  private FlowDefinition definition;

  /**
   * Configures the {@link InMemoryFlowMasterRunner}.
   *
   * @param identifier FlowIdentifier to uniquely identify this Flow within account.
   * @param runnerConfig Configuration with values to override the system default settings.
   * @param operationExecutor operation executor to be used.
   */
  public InMemoryFlowMasterRunner(FlowIdentifier identifier, CConfiguration runnerConfig,
                                  OperationExecutor operationExecutor) {
    // The cached pool creates threads on demand, so every started flowlet runner can get its own
    // thread.
    super(identifier, runnerConfig);
    this.operationExecutor = operationExecutor;
    executorService = Executors.newCachedThreadPool();
  }

  @Override
  public void doReconfigure() throws MasterRunnerException {
  }

  /**
   * Changes the instance count of one flowlet. An unknown flowlet or an unchanged count returns
   * early, yet the finally block still sets RUNNING; a failure sets FAILED.
   */
  public void doReconfigure(String flowletId, int instances) throws MasterRunnerException {
    boolean allGood = true;
    boolean increasing = true;

    Log.info("Reconfiguring a flow '{}'", getFlowIdentifier().getFlowId());
    setStatus(FlowState.RECONFIGURING);
    try {
      // Retrieve the flow definition.
      FlowDefinition definition = getFlowDefinition();
      // The returned identifier is not used.
      getFlowIdentifier();

      // From the flowlet id, retrieve the flowlet definition.
      FlowletDefinition flowletDefinition = getFlowletDefinition(definition, flowletId);
      if(flowletDefinition == null) {
        Log.warn("Request to adjust instance of flowlet '{}' failed as could not find the flowlet definition.",
                 flowletId);
        return;
      }
      int currentInstances = flowletDefinition.getInstances();

      // If they are same, return no change.
      int delta = instances - currentInstances;
      // Example: 3 current and 5 requested gives delta 2, so two runners are added. Requesting 1
      // gives delta -2, so the two highest-index runners are removed.
      if(delta == 0) {
        return;
      }

      FlowletDefinitionModifier modifier = (FlowletDefinitionModifier) flowletDefinition;
      // The definition is cast to its modifier type and changed in place. This assumes every
      // FlowletDefinition here also implements FlowletDefinitionModifier.
      modifier.setInstances(instances);

      // Update the flowlet list according to the new instances.
      adjustFlowletRunnerList(flowletRunners.get(flowletId), delta);
      setStatus(FlowState.ADJUSTING);

      // Update the instances in the definition to reflect the new changes.
      // TODO: Should definition should be updated with this change or should we
      // have a separate entry for the runtime properties like instances?
      // Update the instances count to the zookeeper one.
      flowZKHandler.setInstanceCount(getFlowIdentifier(),flowletId,instances);

      // Write the updated definition back.
      flowZKHandler.setFlowDefinition(id, definition);

      // If everything went well set the state of the flow to be RECONFIGURED.
      setStatus(FlowState.RECONFIGURED);
    } catch (RuntimeException e) {
      allGood = false;
      throw e;
    } finally {
      // RUNNING follows RECONFIGURED; a failure on the way leaves the flow FAILED.
      if(!allGood) {
        setStatus(FlowState.FAILED);
      } else {
        setStatus(FlowState.RUNNING);
      }
    }
  }

  /**
   * Requires a non-empty runner list. The first runner supplies the class loader, the source flag
   * and the flowlet name shared by all new instances.
   */
  private void adjustFlowletRunnerList(List<FlowletRunner> flowletRunners, int delta) {
    int numFlowletRunners = flowletRunners.size();
    InMemoryFlowletRunner firstRunner = (InMemoryFlowletRunner) flowletRunners.get(0);
    FlowletExecutionContext firstFlowletExecContext = firstRunner.getFlowletExecutionContext();
    String flowletName = firstRunner.getName();
    firstFlowletExecContext.getFlowId();
    FlowletDefinition flowletDef = getFlowletDefinition(getFlowDefinition(), flowletName);
    boolean isSource = firstFlowletExecContext.isSource();
    JarClassLoader loader = firstFlowletExecContext.getClassLoader();

    if(delta > 0) {
      Log.info("Adding {} more instances to flowlet '{}'.", delta, flowletName);
      // New instance ids continue from the current list size. Example: with 3 runners and delta 2,
      // ids 3 and 4 are created.
      for(int i = numFlowletRunners ; i < numFlowletRunners + delta; ++i) {
        try {
          // Use the internal flowlet name to create a flowlet.
          Class<? extends Flowlet> clazz = loader.loadClass(flowletDef.getClassName());
          Flowlet instance = clazz.newInstance();

          // Construct the execution context.
          FlowletExecutionContext flowletExecContext =
            new FlowletExecutionContext(definition.getMeta().getName(), flowletName, false);

          // Get input and output stream names and their respective URIs needed for the flowlet.
          Map<String, URI> myInputStreams = Maps.newHashMap();
          Map<String, URI> myOutputStreams = Maps.newHashMap();
          // Every stream that is not marked IN is treated as an output.
          for(Map.Entry<String, ImmutablePair<URI, StreamType>> entry : definition.getFlowletStreams(flowletName).entrySet()) {
            if(entry.getValue().getSecond() == StreamType.IN) {
              myInputStreams.put(entry.getKey(), entry.getValue().getFirst());
            } else {
              myOutputStreams.put(entry.getKey(), entry.getValue().getFirst());
            }
          }

          // Populate the flowlet execution context with needed perperties.
          flowletExecContext.setInstanceId(i);
          flowletExecContext.setRunId(getRunId());
          flowletExecContext.setOperationExecutor(operationExecutor);
          flowletExecContext.setConfiguration(conf);
          flowletExecContext.setSource(isSource);
          flowletExecContext.setInputStreamURIs(myInputStreams);
          flowletExecContext.setOutputStreamURIs(myOutputStreams);
          flowletExecContext.setFlowIdentifier(getFlowIdentifier());
          flowletExecContext.setClassLoader(loader);

          // Create flowlet reference.
          FlowletRef ref = FlowletRunnerFactory.createFlowletReference(instance, flowletExecContext);

          // Finally create a flowlet runner.
          FlowletRunner runner = new InMemoryFlowletRunner(ref, flowletExecContext);

          // Add it to the end of the flowlet runner list.
          flowletRunners.add(runner);

          // Start the new flowlet runner.
          runner.start(executorService);
        } catch (ClassNotFoundException e) {
          Log.error("Class not found exception. Reason : {}", e.getMessage());
          throw new MasterRunnerException(e);
        } catch (InstantiationException e) {
          Log.error("Instantiation exception. Reason : {}", e.getMessage());
          throw new MasterRunnerException(e);
        } catch (IllegalAccessException e) {
          Log.error("Illegal access exception. Reason : {}", e.getMessage());
          throw new MasterRunnerException(e);
        } catch (Exception e) {
          throw new MasterRunnerException(e);
        }
      }
    } else if(delta < 0) {
      Log.info("Reducing {} instances for flowlet '{}'", -delta, flowletName);
      // Removes from the end down to index size+delta. Example: with size 5 and delta -2, indexes
      // 4 and 3 are stopped and removed.
      for(int j = numFlowletRunners - 1 ; j > numFlowletRunners + delta - 1; j--) {
        FlowletRunner runner = flowletRunners.get(j);
        runner.stop("Normal shutdown of flowlet instance.");
        flowletRunners.remove(j);
      }
    }

    // Note:
    // To increase the instances of count, we just go through the current set of runners and
    //   - create a copy of flowlet runner
    // To decrease the instance, we just finish off the rest of the instances.
  }

  /**
   * Loads the resources required for execution of the Flow including the flowlets
   * and streams from the FlowDefinition.
   *
   * @throws MasterRunnerException
   */
  @Override
  protected final void doConfigure() throws MasterRunnerException {
    // Retrieve the resource info for this flow.
    ResourceRegInfo info = getResourceInfo();
    if(info == null) {
      String msg = String.format("Unable to retrieve flow resource info for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.warn(msg);
      throw new MasterRunnerException(msg);
    }

    // Retrieve the flow definition.
    definition = getFlowDefinition();
    if(definition == null) {
      String msg = String.format("Unable to retrieve flow definition for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.warn(msg);
      throw new MasterRunnerException(msg);
    }

    // Only the path part of the URI is used, so the jar is read straight from the local filesystem
    // with no copy.
    String jarPath = info.getJarPath().toUri().getPath();
    Log.info("Loading flow resources from  jar {}", jarPath);
    JarClassLoader loader = null;
    try {
      loader = new JarClassLoader(jarPath);
    } catch (JarResourceException e) {
      Log.warn(String.format("Failed to load jar %s for starting flow %s, version %d",
                             jarPath, getFlowName(), getVersion()));
      throw new MasterRunnerException(String.format("Failed to load jar %s for starting flow %s, version %d",
                                                    jarPath, getFlowName(), getVersion()));
    }

    // If we are here, that means that we have a valid definition.
    // Now, lets retrieve the flowlet that are defined in the flow definition to be loaded.
    Collection<? extends FlowletDefinition> flowlets = definition.getFlowlets();
    for(FlowletDefinition flowlet : flowlets) {
      try {
        int numInstances = flowlet.getInstances();
        // Create a list of flowlet per instances.
        List<FlowletRunner> flowletRunnerList = new ArrayList<FlowletRunner>(numInstances);
        flowletRunners.put(flowlet.getName(), flowletRunnerList);

        // Load flowlet as many numbers of instances.
        for(int i = 0; i < numInstances; ++i) {
          // From each flowlet information, we create the flowlet reference.
          Class<? extends Flowlet> clazz = loader.loadClass(flowlet.getClassName());
          Flowlet instance = clazz.newInstance();

          // Make the instance of it available for others.
          flowletMap.put(flowlet.getName(), instance);

          // Construct the execution context.
          FlowletExecutionContext context =
            new FlowletExecutionContext(definition.getMeta().getName(), flowlet.getName(), false);

          // Get input and output stream names and their respective URIs needed for the flowlet.
          Map<String, URI> myInputStreams = Maps.newHashMap();
          Map<String, URI> myOutputStreams = Maps.newHashMap();
          for(Map.Entry<String, ImmutablePair<URI, StreamType>> entry : definition.getFlowletStreams(flowlet.getName()).entrySet()) {
            if(entry.getValue().getSecond() == StreamType.IN) {
              myInputStreams.put(entry.getKey(), entry.getValue().getFirst());
            } else {
              myOutputStreams.put(entry.getKey(), entry.getValue().getFirst());
            }
          }

          // Populate the fields needed to be set.
          context.setInstanceId(i);
          context.setRunId(getRunId());
          context.setOperationExecutor(operationExecutor);
          // This sets the flag on the shared conf object, so it affects every context and anyone
          // else holding that conf.
          conf.setBoolean("execution.mode.singlenode", true);
          context.setConfiguration(conf);
          // The source flag comes from the flowlet class, so all instances of one flowlet share
          // it. adjustFlowletRunnerList copies it from the first runner.
          context.setSource(isSource(clazz));
          context.setInputStreamURIs(myInputStreams);
          context.setOutputStreamURIs(myOutputStreams);
          context.setFlowIdentifier(getFlowIdentifier());
          context.setClassLoader(loader);

          // As required by Flowlet API, we create a flowlet reference to be used by FlowletRunner.
          FlowletRef ref = FlowletRunnerFactory.createFlowletReference(instance, context);
          FlowletRunner runner = new InMemoryFlowletRunner(ref, context);
          if(ref == null) {
            throw new MasterRunnerException("Unable to create flowlet runner for flowlet " +
                                              flowlet.getName());
          }
          // Now add the runner to list of runners that we have.
          flowletRunnerList.add(runner);
        }
      } catch (ClassNotFoundException e) {
        Log.error("Class not found exception. Reason : {}", e.getMessage());
        throw new MasterRunnerException(e);
      } catch (InstantiationException e) {
        Log.error("Instantiation exception. Reason : {}", e.getMessage());
        throw new MasterRunnerException(e);
      } catch (IllegalAccessException e) {
        Log.error("Illegal access exception. Reason : {}", e.getMessage());
        throw new MasterRunnerException(e);
      } catch (Exception e) {
        // Any other failure aborts configuration. Lists for flowlets already processed stay in
        // flowletRunners.
        throw new MasterRunnerException(e);
      }
    }
  }

  /**
   * Starts all flowlet runners within user JVM.
   *
   * @throws MasterRunnerException
   */
  @Override
  protected final void doStart() throws MasterRunnerException {
    // Walk through all the flowlet and start them
    try {
      for(Map.Entry<String, List <FlowletRunner>> runners : flowletRunners.entrySet()) {
        List<FlowletRunner> runnerList = runners.getValue();
        for(FlowletRunner runner : runnerList) {
          // If a runner reports that it failed to start, the flow is marked FAILED, its flowlets
          // are stopped and the start fails.
          if(!runner.start(executorService)) {
            setStatus(FlowState.FAILED);
            doStop();
            throw new MasterRunnerException("Failed to start flowlet " + runner.getName());
          }
        }
      }
    } catch (Exception e) {
      Log.error("Failed to start flow. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    }

    // The flowlets have been started, hence the state of flow now changes to RUNNING.
    setStatus(FlowState.RUNNING);
  }

  @Override
  protected final void doStop() throws MasterRunnerException {
    // Walk through all the flowlet and stop them
    try {
      for(Map.Entry<String, List <FlowletRunner>> runners : flowletRunners.entrySet()) {
        List<FlowletRunner> runnerList = runners.getValue();
        for(FlowletRunner runner : runnerList) {
          runner.stop("Normal shutdown flowlet " + runner.getName());
        }
      }
    } catch (Exception e) {
      Log.error("Failed to stop flow. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    }

    // Release all system resources associated with the FlowletRunnerFactory.
    FlowletRunnerFactory.shutdownSystem(definition.getMeta().getName());
  }

  @Override
  protected final void doMonitor() throws MasterRunnerException {
  }

  /**
   * Command-line options. The account defaults to the USER environment variable, and the version
   * defaults to -1.
   */
  private static class Options {
    @Option(usage = "Account ID")
    public String account = System.getenv("USER");

    @Option(usage = "Application name")
    public String application = null;

    @Option(usage = "Version of resource the flow.")
      public int version = -1;

    @Option(usage = "Name of flow")
      public String flow;

    @Option(usage = "Zookeeper quorum connection string")
      public String zookeeper = "localhost:2181";

  }
}
