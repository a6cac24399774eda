package com.meltalia.flow.runner.internal;

import com.meltalia.api.flow.FlowRunnerException;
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
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.FlowletRef;
import com.meltalia.flow.flowlet.runner.FlowletRunner;
import com.meltalia.flow.flowlet.runner.FlowletRunnerFactory;
import com.meltalia.flow.flowlet.runner.InMemoryFlowletRunner;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.runner.AbstractFlowRunner;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes a flow locally in memory.
 */
public final class InMemoryFlowRunner extends AbstractFlowRunner {
  private static Logger Log = LoggerFactory.getLogger(InMemoryFlowRunner.class);
  private final Map<String, FlowletRunner> flowletRunners = Maps.newHashMap();
  private final ExecutorService executorService;
  private final OperationExecutor operationExecutor;
  private FlowDefinition definition;

  /**
   * Creates instance of {@link InMemoryFlowRunner}.
   */
  public InMemoryFlowRunner(FlowIdentifier identifier, CConfiguration conf,
                           OperationExecutor operationExecutor) {
    super(identifier, conf);
    this.operationExecutor = operationExecutor;
    // The pool is created per runner and is not shut down anywhere in this class.
    this.executorService = Executors.newCachedThreadPool();
  }

  /**
   * Reconfiguration is not supported. Overriding base abstract class.
   *
   * @throws FlowRunnerException always thrown as reconfiguration not supported for
   *                             in-memory flow.
   */
  @Override
  protected void doReconfigure() throws FlowRunnerException {
      Log.info("In memory flow runner does not allow reconfiguration of flow.");
      throw new FlowRunnerException("In memory flow runner does not allow reconfiguration of flow.");
  }

  /**
   * Overriding abstract method of {@link AbstractFlowRunner}. Starts
   * loading of the flow into memory.
   *
   * @throws FlowRunnerException
   */
  @Override
  protected final void doConfigure() throws FlowRunnerException {
    // Both resource info and the definition are checked before the jar is touched, so a missing
    // registration fails with a message naming the flow and version.
    ResourceRegInfo info = getResourceInfo();
    if(info == null) {
      String msg = String.format("Unable to retrieve flow resource info for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.warn(msg);
      throw new FlowRunnerException(msg);
    }

    // Retrieve flow definition.
    definition = getFlowDefinition();
    if(definition == null) {
      String msg = String.format("Unable to retrieve flow definition for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.warn(msg);
      throw new FlowRunnerException(msg);
    }

    // Retrieve the jar path from resource info and use that to
    // retrieve the jar.
    String jarPath = info.getJarPath().toUri().getPath();
    Log.info("Loading resources from  jar {}", jarPath);

    // Use the JarClassLoader to load the flowlet classes from the jar.
    JarClassLoader loader = null;
    try {
      loader = new JarClassLoader(jarPath);
    } catch (JarResourceException e) {
      Log.warn(String.format("Failed to load jar %s for starting flow %s, version %d",
                             jarPath, getFlowName(), getVersion()));
      throw new FlowRunnerException(String.format("Failed to load jar %s for starting flow %s, version %d",
                             jarPath, getFlowName(), getVersion()));
    }

    // Create the flowlet reference and runner.
    Collection<? extends FlowletDefinition> flowlets = definition.getFlowlets();
    // Configuration fails fast: the first flowlet that cannot be loaded or wired aborts the loop,
    // and runners already put in the map for earlier flowlets stay there.
    for(FlowletDefinition flowlet : flowlets) {
      try {
        // Flowlet classes must be resolved through the jar's loader rather than the runner's own
        // class path, because the flow's classes are expected to live only in the jar.
        Class<? extends Flowlet> clazz = loader.loadClass(flowlet.getClassName());
        // Requires each flowlet class to have an accessible no-argument constructor; otherwise
        // InstantiationException or IllegalAccessException ends configuration.
        Flowlet instance = clazz.newInstance();
        FlowletExecutionContext context = new FlowletExecutionContext(
          definition.getMeta().getName(),
          flowlet.getName(), false /*not source*/);
        Map<String, URI> myInputStreams = Maps.newHashMap();
        Map<String, URI> myOutputStreams = Maps.newHashMap();

        // Separate the input and output streams for the flowlet.
        for(Map.Entry<String, ImmutablePair<URI, StreamType>> entry :
          definition.getFlowletStreams(flowlet.getName()).entrySet()) {

          // Any type other than IN, including a null type, is treated as an output stream, so each
          // stream URI lands in exactly one of the two maps.
          if(entry.getValue().getSecond() == StreamType.IN) {
            myInputStreams.put(entry.getKey(), entry.getValue().getFirst());
          } else {
            myOutputStreams.put(entry.getKey(), entry.getValue().getFirst());
          }
        }
        context.setRunId(getRunId());
        context.setOperationExecutor(operationExecutor);
        context.setConfiguration(conf);
        // This overrides the non-source flag passed to the constructor above; the source setting
        // comes from isSource on the loaded class, not from the definition.
        context.setSource(isSource(clazz));
        context.setInputStreamURIs(myInputStreams);
        context.setOutputStreamURIs(myOutputStreams);
        context.setFlowIdentifier(getFlowIdentifier());

        // Use the in-memory flowlet runner to execute the flowlet.
        FlowletRef ref = FlowletRunnerFactory.createFlowletReference(instance, context);
        FlowletRunner runner = new InMemoryFlowletRunner(ref, context);
        if(ref != null) {
          // Runners are keyed by flowlet name, so two flowlets with the same name leave only the
          // later runner in the map.
          flowletRunners.put(flowlet.getName(), runner);
        } else {
          throw new FlowRunnerException("Unable to create flowlet runner for flowlet "
                                          + flowlet.getName());
        }
      } catch (ClassNotFoundException e) {
        Log.error("Class not found exception. Reason : {}", e.getMessage());
        throw new FlowRunnerException(e);
      } catch (InstantiationException e) {
        Log.error("Instantiation exception. Reason : {}", e.getMessage());
        throw new FlowRunnerException(e);
      } catch (IllegalAccessException e) {
        Log.error("Illegal access exception. Reason : {}", e.getMessage());
        throw new FlowRunnerException(e);
      } catch (Exception e) {
        throw new FlowRunnerException(e);
      }
    }
  }

  /**
   * Overriding the abstract method doStart from {@link AbstractFlowRunner}.
   *
   * @throws FlowRunnerException
   */
  @Override
  protected final void doStart() throws FlowRunnerException {
     try {
      // Start all the flowlets in Async mode. Each flowlet is started on a different
      // thread. No monitoring thread is required as this support in-memory mode.
       for(Map.Entry<String, FlowletRunner> runner : flowletRunners.entrySet()) {
         // Every runner shares the one cached pool, which creates threads on demand, so flowlets
         // are not limited by a fixed thread count.
         runner.getValue().start(executorService);
       }
    } catch (Exception e) {
      // If a later flowlet fails to start, the ones started before it are stopped; start() then
      // records FAILED.
      Log.error("Failed to start flow. Reason : {}", e.getMessage());
      doStop();
      throw new FlowRunnerException(e);
    }
    // The status changes only after every flowlet start call has returned without error.
    setStatus(FlowState.RUNNING);
  }

  /**
   * Overriding the abstract method doStop from {@link AbstractFlowRunner}.
   *
   * @throws FlowRunnerException
   */
  @Override
  protected final void doStop() throws FlowRunnerException {
    try {
      for(Map.Entry<String, FlowletRunner> runner : flowletRunners.entrySet()) {
        // The first stop that throws skips the remaining runners and the system shutdown below.
        runner.getValue().stop("Normal shutdown flowlet " + runner.getValue().getName());
      }
    } catch (Exception e) {
      Log.error("Failed to stop flow. Reason : {}", e.getMessage());
      throw new FlowRunnerException(e);
    }

    // Relies on doConfigure having set definition; calling stop before a successful configure
    // would dereference null here.
    FlowletRunnerFactory.shutdownSystem(definition.getMeta().getName());
  }

  /**
   * Nothing implemented.
   *
   * @throws FlowRunnerException
   */
  @Override
  protected final void doMonitor() throws FlowRunnerException {
      // Nothing monitored in case of local in-memory implementation.
  }

  /**
   * Command-line options; the account defaults to the USER environment variable and is null when
   * that is unset, and a version of -1 means none was given.
   */
  private static class Options {
    @Option (usage="Account ID")
    public String account = System.getenv("USER");

    @Option (usage="Application name")
    public String application = null;

    @Option (usage="Version of resource the flow.")
    public int version = -1;

    @Option (usage="Name of flow")
    public String flow;

    @Option (usage="Zookeeper quorum connection string")
    public String zookeeper = "localhost:2181";
  }
}
