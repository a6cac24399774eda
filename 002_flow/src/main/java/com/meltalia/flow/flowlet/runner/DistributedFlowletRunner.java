/*
 * Runs one instance of a flowlet as a standalone process. doMain parses four arguments, connects
 * to ZooKeeper, loads the flow definition and the resource jar, builds a FlowletExecutionContext,
 * starts the flowlet driver, and then blocks on a latch until stop releases it. A
 * PathChildrenCache listener reacts to STOP, DRAIN and RUN commands written under this instance's
 * ZooKeeper node. A monitor thread polls ruok every half second and stops the runner after a long
 * run of failures. Every state change is written back to ZooKeeper through setFlowletStatus, which
 * has no effect until initializeEnvironment has created the ZooKeeper handler.
 */
package com.meltalia.flow.flowlet.runner;

import akka.AkkaException;
import scala.concurrent.Await;
import scala.concurrent.Future;
import akka.pattern.Patterns;
import scala.concurrent.duration.Duration;

import ch.qos.logback.classic.LoggerContext;

import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.StreamType;
import com.meltalia.flow.common.Util;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.cache.PathChildrenCache;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheEvent;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheListener;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DistributedFlowletRunner implements FlowletRunner {
  /**
   * Defines the positions of the command line arguments passed to the runner.
   */
  private static enum Args {
    /**
     * Each constant's index is the argument's position in the array given to doMain, so the flow
     * id is args[0] and the instance id is args[3].
     */
    FLOW_ID(0),
    RUN_ID(1),
    FLOWLET_ID(2),
    INSTANCE_ID(3);

    private int index;

    Args(int index) {
      this.index = index;
    }

    public int getIndex() {
      return index;
    }
  }

  private static final Logger Log = LoggerFactory.getLogger(DistributedFlowletRunner.class);
  /**
   * Parsed from the flow-id argument in doMain; initializeEnvironment, the ZooKeeper paths and
   * every status write depend on it being set first.
   */
  private FlowIdentifier identifier = null;
  private CConfiguration flowConf;
  private Configuration hadoopConf;
  private String flowId;
  private String runId;
  private String instanceId;
  /**
   * Numeric form of instanceId, used as this instance's index in the queue consumer group.
   */
  private int instanceNumber;
  private String flowletId;
  private CuratorFramework client;
  /**
   * The shutdown hook closes these in reverse order of addition, so the path cache, added after
   * the client, is closed before it.
   */
  private List<Closeable> closeables = Lists.newArrayList();
  private PathChildrenCache childrenCache;
  /**
   * Set by start and cleared by stop; volatile because stop and isStopped can run on the main
   * thread, the monitor thread and the ZooKeeper listener.
   */
  private volatile boolean running = false;
  private FlowZKHandler flowZKHandler;
  private FlowletRef flowletRef = null;
  /**
   * Runs both the flowlet driver and the monitor thread.
   */
  private final ExecutorService executorService = Executors.newCachedThreadPool();
  /**
   * Counted down once by stop; doMain blocks on it after startup, so releasing it is what lets the
   * process move on to exit.
   */
  private final CountDownLatch stopLatch = new CountDownLatch(1);
  /**
   * Shared with the ZooKeeper listener, which reads in-flight requests while draining and resizes
   * the consumer group on RUN.
   */
  private FlowletExecutionContext context;

  /**
   * Attempt to implement a minimalistic health monitoring.
   * TODO: Make it better.
   */
  private final class FlowletMonitorThread implements Runnable {
    /**
     * Cleared by shutdown, which stop calls; the loop only checks it after each sleep and health
     * check.
     */
    private volatile boolean running = true;
    /**
     * Counts consecutive failed ruok checks; any passing check resets it to zero.
     */
    private int failures = 0;
    private boolean failed = false;

    public void shutdown() {
      running = false;
    }

    public boolean isSucess() {
      return !failed;
    }

    public boolean isFailed() {
      return failed;
    }

    @Override
    public void run() {
      Log.info("Starting the flowlet monitor thread for flowlet '{}'", flowletId);
      // Each pass sleeps 500 ms and then checks health, so 101 consecutive bad checks, about 50
      // seconds, trigger a failure; one good check at, say, pass 80 resets the count and restarts
      // the wait.
      while (running) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        boolean status = ruok();
        if (!status) {
          failures++;
        } else {
          failures = 0;
        }
        if (failures > 100) {
          // bad flowlet need to remove it.
          failed = true;
          // FAILED is recorded before stop writes STOPPING and STOPPED, and because failed is set,
          // doMain throws once the latch opens, which gives exit status 1.
          setFlowletStatus(FlowState.FAILED);
          stop("flowlet is returning not ok status. Shutting it down. Scheduling system will restart it again.");
        }
      }
      Log.info("Shutting down the flowlet monitor thread for flowlet '{}'", flowletId);
    }
  }

  private FlowletMonitorThread flowletMonitor;

  private void initializeEnvironment() throws IOException, Exception {
    // doMain must set identifier before this call, since the ZooKeeper path below is built from
    // it.
    Preconditions.checkNotNull(identifier);

    // Get the configuration
    flowConf = CConfiguration.create();
    hadoopConf = new Configuration();

    // Create a zk client.
    String zkEnsemble = flowConf.get("zookeeper.quorum");
    // The quorum comes only from the "zookeeper.quorum" key; without it the runner fails before
    // creating any other resource.
    if (zkEnsemble == null) {
      throw new Exception("Zookeeper ensemble not specified.");
    }
    Log.info("Connecting to zookeeper ensemble {}", zkEnsemble);
    // Added to closeables first, so the shutdown hook closes it last, after the cache that depends
    // on it.
    client = ZookeeperClientProvider.getClient(zkEnsemble, 10, 1000);
    closeables.add(client);

    // Listen for flowlet changes
    String path = String.format("/meltalia/apps/%s/%s/%s/%d/flowlets/%s/instances",
        identifier.getAccountId(), identifier.getApplicationId(),
        identifier.getFlowId(), identifier.getVersion(), flowletId
    );

    // With account a, application b, flow c, version 1, flowlet f and instance 0, the cached
    // parent is /meltalia/apps/a/b/c/1/flowlets/f/instances/0, and the observer reacts to its
    // command child.
    path = String.format("%s/%s", path, this.instanceId);
    // The true flag caches node data, so events carry the bytes the observer reads as the command
    // text.
    childrenCache = new PathChildrenCache(client, path, true);
    childrenCache.getListenable().addListener(new FlowletStateChangeObserver(identifier, flowletId));
    childrenCache.start();
    closeables.add(childrenCache);

    // Create monitor thread
    flowletMonitor = new FlowletMonitorThread();
    // flowZKHandler is created only here, so any status write made before this point is skipped.
    flowZKHandler = new FlowZKHandler(flowConf, client);

    // Setup a shutdown hook for our shutdown.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        // The logback context is stopped first, so its appenders are shut down before the
        // ZooKeeper resources are closed.
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        if (loggerFactory instanceof LoggerContext) {
          LoggerContext context = (LoggerContext) loggerFactory;
          context.stop();
        }
        // After reversal the cache is closed before the client; closeQuietly keeps one failed
        // close from skipping the others.
        Collections.reverse(closeables);
        for (Closeable c : closeables) {
          Closeables.closeQuietly(c);
        }
      }
    }));
  }

  /**
   * Handles writes to this instance's command node: STOP stops the runner, DRAIN freezes the
   * driver and waits for in-flight work to reach zero, and RUN resizes the consumer group and
   * resumes.
   */
  private class FlowletStateChangeObserver implements PathChildrenCacheListener {
    private FlowIdentifier id;
    private String watchedPath;

    /**
     * The path is rebuilt from the outer identifier and instanceId rather than from the id
     * argument, so it equals the path cached in initializeEnvironment plus /command.
     */
    public FlowletStateChangeObserver(FlowIdentifier id, String flowletId) {
      this.id = id;
      String path = String.format("/meltalia/apps/%s/%s/%s/%d/flowlets/%s/instances",
          identifier.getAccountId(), identifier.getApplicationId(),
          identifier.getFlowId(), identifier.getVersion(), flowletId
      );

      path = String.format("%s/%s", path, instanceId);
      watchedPath = String.format("%s/command", path);
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
      // Events with no data, or arriving after the client has stopped, carry no command and are
      // ignored.
      if (event == null) {
        return;
      }
      if (!client.isStarted()) {
        return;
      }
      if (event.getData() == null) {
        return;
      }
      if (watchedPath.equals(event.getData().getPath())) {
        // The bytes are decoded with the platform default charset and compared exactly, so values
        // such as "stop" or "STOP\n" match no command.
        String command = new String(event.getData().getData());
        if ("STOP".equals(command)) {
          Log.info("Received signal to stop flowlet '{}' of flow '{}'", flowletId, id.getFlowId());
          stop("Stopping flowlet " + flowletId);
        }
        // Draining leaves the flowlet frozen in DRAINED; nothing resumes it until a separate RUN
        // command arrives.
        if ("DRAIN".equals(command)) {
          Log.info("Received signal to reconfigure the flowlet. Attempting to drain and start.");
          // Let the flowlet know that we are freezing for updates.
          flowletRef.getDriver().freeze();

          // Set the state of the flowlet as DRAINING
          setFlowletStatus(FlowState.DRAINING);

          // Enter the busy loop to wait for the current event processing to finish.
          while (context.getInFlightRequests() > 0) {
            Log.info("Waiting for flowlet '{}' to drain.", flowletId);
            Thread.sleep(1000);
          }

          // set the state of the flowlet as DRAINED
          setFlowletStatus(FlowState.DRAINED);

          // User must manually update the command to RUN state.
          Log.info("Flowlet '{}' completely drained. Waiting to receive command to start.", flowletId);
        }

        if ("RUN".equals(command)) {
          // Get the instance count.
          int count = flowZKHandler.getInstanceCount(identifier, flowletId);
          Log.info("Changing number of instances in the group to {} for flowlet {}, instance {}",
              new Object[] { count, flowletId, instanceId });
          context.setQueueConsumerCount(instanceNumber, count);
          // Notify the flowlet that we are ready to start back up and drain is complete.
          flowletRef.getDriver().unfreeze();
          setFlowletStatus(FlowState.RUNNING);
        }
      }
    }
  }

  @Override
  public String getName() {
    // With run r1, flow c, flowlet f and instance 0, this yields "r1-c:f.0".
    return String.format("%s-%s:%s.%s", runId, identifier.getFlowId(), flowletId, instanceId);
  }

  @Override
  public boolean start(ExecutorService service) {
    // Requires doMain to have built flowletRef; the running flag means repeated calls submit the
    // driver only once, yet every call returns true.
    Preconditions.checkNotNull(flowletRef);
    if (!running) {
      service.execute(flowletRef.getDriver());
      running = true;
    }
    return true;
  }

  @Override
  public boolean ruok() {
    // Unhealthy if the driver has aborted or stopped, or if either of the two actors has
    // terminated; the monitor counts each false result as one failure.
    if (flowletRef.getDriver().isAborted() || flowletRef.getDriver().isStopped()) {
      return false;
    }
    if (flowletRef.getFlowlet().isTerminated()) {
      return false;
    }
    if (flowletRef.getOcp().isTerminated()) {
      return false;
    }
    return true;
  }

  @Override
  public void stop(String reason) {
    // Returns early when not running, so a second stop, or a stop before start, does nothing.
    if (isStopped()) {
      return;
    }
    // Notify zk that we are going to die.
    setFlowletStatus(FlowState.STOPPING);

    // Stop the driver.
    if (flowletRef != null && flowletRef.getDriver() != null) {
      // The driver is stopped first, and 100 ms pass before the actors are asked to stop.
      flowletRef.getDriver().stop(reason);
    }

    // Sleep for 100 ms.
    try {
      Thread.sleep(100);
    } catch (InterruptedException e) {
    }

    // Gracefully stop the flowlet actors
    try {
      // Each actor gets a 2 second graceful stop, and each wait is capped at 3 seconds; a timeout
      // or failure is only logged, so the runner still reaches STOPPED.
      Future<Boolean> s1 = Patterns.gracefulStop(flowletRef.getFlowlet(),
          Duration.create(2L, TimeUnit.SECONDS), FlowletRunnerFactory.getSystem(context.getFlowId()));
      Future<Boolean> s2 = Patterns.gracefulStop(flowletRef.getOcp(),
          Duration.create(2L, TimeUnit.SECONDS), FlowletRunnerFactory.getSystem(context.getFlowId()));
      Await.result(s1, Duration.create(3L, TimeUnit.SECONDS));
      Await.result(s2, Duration.create(3L, TimeUnit.SECONDS));
    } catch (AkkaException e) {
      Log.warn("Unable to stop flowlet {} processors.", flowletRef.getName());
    } catch (Exception e) {
      Log.warn("Unable to stop flowlet {} processors.", flowletRef.getName());
    }

    // Tell zookeeper that we are stopped.
    setFlowletStatus(FlowState.STOPPED);

    // Shutdown the monitoring thread and clean up.
    flowletMonitor.shutdown();
    // Releasing the latch wakes doMain; running is cleared last, so isStopped stays false until
    // all the steps above are done.
    stopLatch.countDown();
    running = false;
  }

  public boolean isStopped() {
    return !running;
  }

  private void usage(boolean error) {
    // With error set, the usage text goes to stderr and the process exits with status 1; otherwise
    // it goes to stdout and the method returns.
    PrintStream out = (error ? System.err : System.out);
    String name = getClass().getSimpleName();
    out.println("Usage:");
    out.println(" " + name + " <flow-id> <run-id> <flowlet-id> <instance-id>");
    if (error) {
      System.exit(1);
    }
  }

  private void validateArguments(String[] args) {
    // Collects every null or empty argument name; for example, empty run and instance ids print
    // "'run-id' 'instance-id'  not specified." and exit.
    StringBuilder sb = new StringBuilder();
    if (Strings.isNullOrEmpty(args[Args.FLOW_ID.getIndex()])) {
      sb.append("'flow-id' ");
    }
    if (Strings.isNullOrEmpty(args[Args.RUN_ID.getIndex()])) {
      sb.append("'run-id' ");
    }
    if (Strings.isNullOrEmpty(args[Args.FLOWLET_ID.getIndex()])) {
      sb.append("'flowlet-id' ");
    }
    if (Strings.isNullOrEmpty(args[Args.INSTANCE_ID.getIndex()])) {
      sb.append("'instance-id' ");
    }
    if (sb.length() > 0) {
      sb.append(" not specified.");
      System.err.println(sb.toString());
      usage(true);
    }
  }

  private void setFlowletStatus(FlowState state) {
    Preconditions.checkNotNull(state);
    // Before initializeEnvironment creates the handler, status writes are skipped; a failed write
    // is only logged and never thrown.
    if (flowZKHandler == null) {
      return;
    }
    if (!flowZKHandler.setFlowletInstanceStatus(identifier, flowletId, instanceId, state)) {
      Log.warn("Failed setting status for flow  {}, flowlet {} instance {} to {}",
          identifier, flowletId, instanceId, state.getState());
    }
  }

  public void doMain(String[] args) throws Exception {
    Log.info("Starting distributed flowlet runner.");
    // Must come before validateArguments, which reads indexes 0 to 3; fewer than four arguments
    // exit through usage, and extra arguments are ignored.
    if (args.length < 4) {
      usage(true);
    }
    validateArguments(args);
    flowId = args[Args.FLOW_ID.getIndex()];
    runId = args[Args.RUN_ID.getIndex()];
    flowletId = args[Args.FLOWLET_ID.getIndex()];
    instanceId = args[Args.INSTANCE_ID.getIndex()];
    // The instance id must be numeric; a non-numeric value throws here, and main exits with status
    // 1.
    instanceNumber = Integer.parseInt(instanceId);

    Log.info("Running flow '{}', flowlet '{}', instance id '{}', run id '{}'",
        new Object[] { flowId, flowletId, instanceId, runId });

    // Create our flow identifier
    identifier = Util.fromShortName(args[Args.FLOW_ID.getIndex()]);

    // Initialize the environment.
    Log.info("Initializing environment for flowlet {}", flowletId);
    initializeEnvironment();

    // Set the flowlet to the starting state.
    setFlowletStatus(FlowState.STARTING);

    // Read the flow definition.
    Log.info("Flowlet {} is reading flow definition.", flowletId);
    // A missing definition, like missing resource info below, is marked FAILED before the
    // exception, so ZooKeeper shows that this instance did not start.
    FlowDefinition definition = flowZKHandler.getFlowDefinition(identifier);
    if (definition == null) {
      String msg = String.format("Unable to retrieve flow definition for flow %s and version %d.",
          identifier.getFlowId(), identifier.getVersion());
      setFlowletStatus(FlowState.FAILED);
      throw new Exception(msg);
    }

    // Read the resource information so we can pull the resource jar.
    ResourceRegInfo info = flowZKHandler.getResourceInfo(identifier);
    if (info == null) {
      String msg = String.format("Unable to retrieve flow resource info for flow %s and version %d.",
          identifier.getFlowId(), identifier.getVersion());
      Log.warn(msg);
      setFlowletStatus(FlowState.FAILED);
      throw new Exception(msg);
    }

    // TODO: This is how we pick the resources for now. We will have to fix it once we add
    // supports for multiple resources being deployed as time goes.
    String jarPath = info.getJarPath().toUri().getPath();
    // Only the jar's file name is kept; the copy below lands in the working directory under that
    // name, and the class loader opens it by the same relative name.
    String jarName = new File(jarPath).getName();

    // Verify the jar is still present.
    FileSystem fs = FileSystem.get(new org.apache.hadoop.conf.Configuration());
    if (!fs.exists(info.getJarPath())) {
      throw new Exception(String.format("The flow resource %s does not exist.",
          info.getJarPath()));
    }

    // Copy the jar to local file, while retaining the jar name as the original name.
    fs.copyToLocalFile(info.getJarPath(), new Path(jarName));

    // Find the flowlet from the flow definition.
    Log.info("Attempting to find the right flowlet definition for flowlet {}", flowletId);
    // Iterables.find throws NoSuchElementException if no flowlet in the definition has this name,
    // which ends the process with status 1.
    FlowletDefinition flowletDefinition = Iterables.find(
        definition.getFlowlets(), new Predicate<FlowletDefinition>() {
      @Override
      public boolean apply(FlowletDefinition input) {
        if (input.getName().equals(flowletId)) {
          return true;
        }
        return false;
      }
    });

    // Initialize the data fabric for remote operations.
    Injector injector = Guice.createInjector(
        new Module[] { new DataFabricModules().getDistributedModules() }
    );

    // Get the operation executor for the execution context.
    final OperationExecutor operationExecutor = injector.getInstance(OperationExecutor.class);

    // Create a class loader
    JarClassLoader classLoader = new JarClassLoader(jarName);

    // We need to load the flowlet class using the provided classloader.
    // otherwise it'll fail to load the resources.
    Class<? extends Flowlet> flowletClass = (Class<? extends Flowlet>)
        classLoader.loadClass(flowletDefinition.getClassName());
    // The class is loaded through the jar's class loader, and newInstance needs an accessible
    // no-argument constructor.
    Flowlet flowlet = flowletClass.newInstance();

    // Generate a context and populate it with what's needed by it.
    context = new FlowletExecutionContext(definition.getMeta().getName(), flowletId, false);

    // Inputs.
    Map<String, URI> myInputStreams = Maps.newHashMap();
    Map<String, URI> myOutputStreams = Maps.newHashMap();

    // Classify input and output streams.
    for (Map.Entry<String, ImmutablePair<URI, StreamType>> entry : definition.getFlowletStreams(flowletId).entrySet()) {
      // Every stream not marked IN is treated as an output.
      if (entry.getValue().getSecond() == StreamType.IN) {
        myInputStreams.put(entry.getKey(), entry.getValue().getFirst());
      } else {
        myOutputStreams.put(entry.getKey(), entry.getValue().getFirst());
      }
    }

    // The flowlet counts as a source when its class is SourceFlowlet or a subtype of it.
    boolean isSourceFlowlet = SourceFlowlet.class.isAssignableFrom(flowletClass);

    // Populate the context.
    context.setRunId(runId);
    context.setOperationExecutor(operationExecutor);
    context.setConfiguration(flowConf);
    context.setSource(isSourceFlowlet);
    context.setInputStreamURIs(myInputStreams);
    context.setOutputStreamURIs(myOutputStreams);
    context.setInstanceId(instanceNumber);
    // setFlowIdentifier rebuilds the queue objects with a metrics group built from the run id and
    // instance id, so those setters must run before it, as they do here.
    context.setFlowIdentifier(identifier);
    context.setClassLoader(classLoader);
    int numInstances = flowletDefinition.getInstances();

    int count = flowZKHandler.getInstanceCount(identifier, flowletId);
    // The larger of the definition's instance count and ZooKeeper's count wins; for example, 2 in
    // the definition and 3 in ZooKeeper give a group of 3.
    int finalNumInstances = (count > numInstances) ? count : numInstances;
    // Update the number of queue consumers based on the information from the zookeeper.
    context.setQueueConsumerCount(instanceNumber, finalNumInstances);

    // Start the flowlet
    flowletRef = FlowletRunnerFactory.createFlowletReference(flowlet, context);
    // flowletRef must exist before start, which checks it, and the monitor is submitted
    // afterwards, so its first ruok call sees the started driver.
    start(executorService);

    // Enable reporting of metrics to the overlord.
    OverlordMetricsReporter.enable(1L, TimeUnit.SECONDS, flowConf);

    executorService.submit(flowletMonitor);

    // Set the flowlet status to RUNNING.
    setFlowletStatus(FlowState.RUNNING);

    // Now we wait until the flowlet is stopped. We listen for commands in zookeeper, which
    // change the state of the flowlet.
    stopLatch.await();

    // A failed monitor means a health failure released the latch rather than a command, and
    // throwing here turns that into exit status 1.
    if (flowletMonitor.isFailed()) {
      throw new Exception("There were issues in flowlet. Setting a non-zero status");
    }
  }

  public static void main(String[] args) {
    try {
      DistributedFlowletRunner runner = new DistributedFlowletRunner();
      runner.doMain(args);
      Log.info("Successfully shutdown flowlet");
      // System.exit runs the shutdown hook registered in initializeEnvironment, which closes the
      // ZooKeeper cache and client.
      System.exit(0);
    } catch (Exception e) {
      Log.error("Problem starting the distributed flowlet runner. Reason {}.", e.getMessage());
      System.exit(1);
    }
  }
}
