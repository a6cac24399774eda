/*
 * Runs one query as a distributed master, driven by the command-line entry point at the bottom.
 * doConfigure fetches the query definition and resource info, copies the query jar to the local
 * working directory, and loads the query provider class from it into a QueryProviderProcessor. It
 * also builds the application master service. doStart starts the processor, enables metrics
 * reporting and starts the application master; a callback on the master's start future later
 * records RUNNING or FAILED. processor and appMaster are set only in doConfigure, so doStart,
 * doStop and doMonitor need it to have run first. main polls doMonitor through monitor() until the
 * runner stops running.
 */
package com.meltalia.flow.runner.internal;

import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.api.query.QueryProvider;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.classloader.JarResourceException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.meltalia.common.service.distributed.ApplicationMasterService;
import com.meltalia.common.service.distributed.ApplicationMasterSpecification;
import com.meltalia.common.service.distributed.yarn.ApplicationMasterServiceImpl;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.Util;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.actors.QueryProviderProcessor;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.meltalia.flow.runner.AbstractMasterRunner;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Service;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedQueryMasterRunner extends AbstractMasterRunner {

  public static final Logger Log = LoggerFactory.getLogger(DistributedQueryMasterRunner.class);

  /**
   * Handle to application master.
   */
  ApplicationMasterService appMaster = null;

  /**
   * Configuration
   */
  Configuration hadoopConf;

  /**
   * Jar file path.
   */
  String jarPath = null;

  /**
   * JAR base file name.
   */
  String jarName = null;

  /**
   * Query definition.
   */
  QueryDefinition definition;

  /**
   * Processor running the query provider.
   */
  QueryProviderProcessor processor;

  /**
   * Operation executor to be used.
   */
  OperationExecutor operationExecutor;

  /**
   * Query provider.
   */
  QueryProvider provider;

  /**
   * Creates and instance of {@link DistributedQueryMasterRunner}
   *
   * @param identifier flow identifier.
   * @param runId flow run identifier.
   * @param conf configuration object.
   */
  protected DistributedQueryMasterRunner(FlowIdentifier identifier, RunIdentifier runId,
                                         CConfiguration conf) {
    super(identifier, runId, conf);
    // Fresh Hadoop configuration; it is later handed to the application master specification in
    // doConfigure.
    this.hadoopConf = new Configuration();
    // The injector uses the distributed data fabric modules, and only the OperationExecutor is
    // taken from it; doConfigure places that executor in the query provider's execution context.
    Injector injector = Guice.createInjector(new DataFabricModules().getDistributedModules());
    operationExecutor = injector.getInstance(OperationExecutor.class);
  }

  @Override
  protected void doReconfigure() throws MasterRunnerException {
    // TODO: Currently service can't be reconfigured.
  }

  @Override
  protected void doConfigure() throws MasterRunnerException {
    // Retrieve the query definition.
    Log.trace("Reading in query definition for query with identifier {}", getFlowIdentifier());
    // A missing definition aborts configuration before any resource info or jar is fetched, so no
    // local file is created.
    definition = getQueryDefinition();
    if(definition == null) {
      String msg = String.format("Unable to retrieve query definition for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.error(msg);
      throw new MasterRunnerException(msg);
    }

    // Retrieve the query resource information.
    Log.trace("Reading in query resource info for identifier {}", getFlowIdentifier());
    ResourceRegInfo info = getResourceInfo();
    if(info == null) {
      String msg = String.format("Unable to retrieve query resource info for flow %s and version %d.",
                                 getFlowName(), getVersion());
      Log.error(msg);
      throw new MasterRunnerException(msg);
    }

    // Retrieve the file and load all the resources needed to initialize the service.
    jarPath = info.getJarPath().toString();
    // Only the base name is kept, so the jar is copied into the process's current working
    // directory under that name, and the class loader below opens that same relative path.
    jarName = new File(jarPath).getName();
    try {
      org.apache.hadoop.fs.FileSystem fs = org.apache.hadoop.fs.FileSystem.get(new Configuration());
      // The missing-file case is raised as a plain Exception so the catch below handles it. A
      // missing jar and a failed copy therefore both surface as the same MasterRunnerException
      // naming jarPath.
      if (!fs.exists(info.getJarPath())) {
        throw new Exception(String.format("The flow resource %s does not exist.", info.getJarPath()));
      }
      fs.copyToLocalFile(info.getJarPath(), new Path(jarName));
    } catch (Exception e) {
      Log.error("Failed to localize the file {}", jarPath);
      throw new MasterRunnerException("Failed to localize file " + jarPath);
    }

    Log.info("Loading query resources from  jar {}", jarPath);
    JarClassLoader loader = null;
    try {
      loader = new JarClassLoader(jarName);
    } catch (JarResourceException e) {
      Log.warn(String.format("Failed to load jar %s for starting query %s, version %d",
                             jarPath, getFlowName(), getVersion()));
      throw new MasterRunnerException(String.format("Failed to load jar %s for starting query %s, version %d",
                                                    jarPath, getFlowName(), getVersion()));
    }

    // Load the query provider.
    QueryProvider provider;
    try {
      // The provider class name comes from the query definition and must be present in the
      // localized jar. newInstance needs an accessible no-argument constructor; otherwise it
      // throws one of the reflection exceptions caught below.
      Class<? extends QueryProvider> klass = loader.loadClass(definition.getQueryProvider());
      provider = klass.newInstance();
      FlowletExecutionContext context = new FlowletExecutionContext(definition.getServiceName(),
                                                                    definition.getServiceName(),
                                                                    false);
      context.setConfiguration(getConfiguration());
      context.setFlowIdentifier(getFlowIdentifier());
      context.setOperationExecutor(operationExecutor);
      // The processor holds both the provider and its context; it is not started here but in
      // doStart.
      processor = new QueryProviderProcessor(provider, context);
    } catch (ClassNotFoundException e) {
      Log.error("Class not found exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    } catch (InstantiationException e) {
      Log.error("Instantiation exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    } catch (IllegalAccessException e) {
      Log.error("Illegal access exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    }

    // Create a application master.
    ApplicationMasterSpecification.Builder builder = new ApplicationMasterSpecification.Builder();
    builder.addConfiguration(hadoopConf);
    // The hook ignores its input and returns null; whenever the application master invokes it, the
    // runner's status becomes STOPPED.
    builder.setShutdownHook(new Function<Void, Void>() {
      @Override
      public Void apply(Void input) {
        setStatus(FlowState.STOPPED);
        return null;
      }
    });
    appMaster = new ApplicationMasterServiceImpl(builder.create());
  }

  @Override
  protected void doStart() throws MasterRunnerException {
    try {
      // The processor and metrics reporting start before the application master. If either throws,
      // the master is never started and only the exception's message is carried into the
      // MasterRunnerException.
      processor.start();
      // Enables the overlord metrics reporter with a period of 1 second, using this runner's
      // configuration.
      OverlordMetricsReporter.enable(1, TimeUnit.SECONDS, getConfiguration());
    } catch (Exception e) {
      throw new MasterRunnerException(e.getMessage());
    }

    // start() returns at once with a future, so doStart finishes before the master is up; the
    // status is set later by the callback.
    ListenableFuture<Service.State> future = appMaster.start();

    // Setup the callback code that gets executed in non-worker threads context under
    // succesful and failthrough conditions.
    Futures.addCallback(future, new FutureCallback<Service.State>() {
      @Override
      public void onSuccess(final Service.State result) {
        // The state transition to RUNNING is done on a separate thread.
        (new Thread(new Runnable() {
          @Override
          public void run() {
            setStatus(FlowState.RUNNING);
          }
        })).start();
      }

      @Override
      public void onFailure(final Throwable t) {
        // The failure is logged at info level with only its message, then the flow is marked
        // FAILED.
        Log.info(t.getMessage());
        setStatus(FlowState.FAILED);
      }
    });
  }

  @Override
  protected void doStop() throws MasterRunnerException {
    Log.info("Flow runner for flow {} has been requested to be shutdown.", getFlowIdentifier().getFlowId());
    try {
      // The status is set to STOPPED before the processor and the master are stopped, so it stays
      // STOPPED even if either stop call throws.
      setStatus(FlowState.STOPPED);
      processor.stop();
      appMaster.stop();
    } catch (Exception e) {
      throw new MasterRunnerException(e.getMessage());
    }
  }

  @Override
  protected void doMonitor() throws MasterRunnerException {
    // Only TERMINATED and FAILED trigger a stop; every other state of the application master
    // leaves the runner untouched on this poll.
    Service.State state = appMaster.state();
    // If the application master is terminated or process failed, we call the stop on
    // FlowRunner, so that, it can terminate itself.
    if(state == Service.State.TERMINATED ||
       state == Service.State.FAILED) {
      stop();
    }
  }

  public static void main(String[] args) throws Exception {
    // Exactly two arguments are accepted: a flow identifier in short-name form and a run
    // identifier. Any other count exits with status 1 before any runner is built.
    if (args.length != 2) {
      Log.error("Unexpected command line arguments: " + Arrays.toString(args) +
                  ". Expecting <flow id> <run id>");
      System.err.println("Unexpected command line arguments: " + Arrays.toString(args) +
                           ". Expecting <flow id> <run id>");
      System.exit(1);
    }

    FlowIdentifier flowId = null;
    try {
      // An identifier that fromShortName rejects with IllegalArgumentException ends the process
      // with status 1.
      flowId = Util.fromShortName(args[0]);
    } catch (IllegalArgumentException e) {
      Log.error("Ill-formed flow identifier in argument '" + args[0] + "'.");
      System.err.println("Ill-formed flow identifier in argument '" + args[0] + "'.");
      System.exit(1);
    }
    // The run identifier is used as given, with no validation, to build the RunIdentifier below.
    String runId = args[1];

    Log.info("Starting Distributed Flow Runner (DFR) - Flow Id '{}', Run Id '{}'", flowId, runId);
    CConfiguration config = CConfiguration.create();
    DistributedQueryMasterRunner queryRunner = new DistributedQueryMasterRunner(flowId, new RunIdentifier(runId),
                                                                                config);

    try {
      // start() may throw MasterRunnerException, which the catch at the end turns into a stop and
      // exit status 1.
      queryRunner.start();
      Log.info("DFR started successfully.");

      // Keep monitoring the runner.
      while(queryRunner.isRunning()) {
        // Each pass lets doMonitor stop the runner once the application master has terminated or
        // failed. After that, isRunning ends the loop and the process exits with status 0.
        queryRunner.monitor();
        // Util.sleep(100) spaces out the polls of the application master's state.
        Util.sleep(100);
      }

      Log.info("DFR has been shutdown successfully");
      System.exit(0);
    } catch (MasterRunnerException e) {
      // Only MasterRunnerException is caught here; other exceptions leave main without this stop
      // call.
      queryRunner.stop();
      Log.error("Failed to start flow runner for flow with identifier {}. Reason : {}",
                flowId, e.getMessage());
      System.exit(1);
    }
  }
}
