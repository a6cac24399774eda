package com.meltalia.flow.runner;

import ch.qos.logback.classic.LoggerContext;

import com.meltalia.api.flow.FlowRunner;
import com.meltalia.api.flow.FlowRunnerException;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.framework.recipes.cache.PathChildrenCache;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheEvent;
import com.netflix.curator.framework.recipes.cache.PathChildrenCacheListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFlowRunner implements FlowRunner {
  public static final Logger Log =
    LoggerFactory.getLogger(AbstractFlowRunner.class);

  /**
   * Id of the flow runner.
   */
  protected final FlowIdentifier id;

  /**
   * Configuration associated with this flow.
   */
  protected final CConfiguration conf;

  /**
   * Client used for connecting to zookeeper.
   */
  protected CuratorFramework client;

  /**
   * Some Flow handling specific utility classes for ZooKeeper operations.
   */
  protected FlowZKHandler flowZKHandler;

  /**
   * State of the Runner.
   */
  private volatile boolean stopped;

  /**
   * Watches for change in the command path.
   */
  private FlowObserver observer;

  /**
   * PathChildrenCache for the command.
   */
  private PathChildrenCache childrenCache;

  private List<Closeable> closeables = Lists.newArrayList();

  /**
   * Stopping of runner will countdown on this latch.
   */
  private volatile CountDownLatch stopLatch = new CountDownLatch(1);

  private  RunIdentifier runId;

    /**
   * ZooKeeper watcher on and observer on the command state changes.
   */
  private class FlowObserver implements PathChildrenCacheListener {
    private FlowIdentifier id;
    private AbstractFlowRunner runner;
    private String watchedPath;

    public FlowObserver(FlowIdentifier id, AbstractFlowRunner runner) {
      this.id = id;
      this.runner = runner;
      // Must match the path built in start(), including the version as a decimal number.
      String path = String.format("/meltalia/apps/%s/%s/%s/%d", id.getAccountId(),
        id.getApplicationId(), id.getFlowId(), id.getVersion());
      watchedPath = String.format("%s/command", path);
    }

    @Override
    public void childEvent(CuratorFramework client,
                           PathChildrenCacheEvent event)
      throws Exception {
      if (event != null && event.getData() != null) {
        // Other children of the version node also raise events; only the command node is acted on.
        if (watchedPath.equals(event.getData().getPath())) {
          // Node data is decoded with the platform default charset; only the exact texts "STOP"
          // and "RECONFIGURE" act, anything else is ignored.
          String command = new String(event.getData().getData());
          if ("STOP".equals(command)) {
            Log.info("Received signal to stop flowlets of flow '{}'. ({})",
                        id.getFlowId(), id.toString());
            runner.stop();
          } else if ("RECONFIGURE".equals(command)) {
            Log.info("Received signal to reconfigure the flow '{}'",
                        id.getFlowId());
            runner.reconfigure();
          }
        }
      }
    }
  }

  /**
   * Creates a flow runner for the given flow id with a random run id.
   */
  protected AbstractFlowRunner(FlowIdentifier identifier,
                               CConfiguration conf) {
    this.id = identifier;
    this.conf = conf;
    // A new runner counts as stopped until start() completes, so stop() before start() is a no-op.
    this.stopped = true;
    // Each run gets a fresh random id, so status written for separate runs of the same flow stays
    // apart.
    this.runId = new RunIdentifier(UUID.randomUUID().toString());
  }

  protected AbstractFlowRunner(FlowIdentifier identifier, RunIdentifier runId,
                               CConfiguration conf) {
    this.id = identifier;
    this.conf = conf;
    this.stopped = true;
    this.runId = runId;
    // Only this constructor registers the hook; it closes the cache and client if the process
    // exits without stop(), then stops logback so buffered log output is flushed.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        if(childrenCache != null) {
          Closeables.closeQuietly(childrenCache);
        }
        if(client != null) {
          Closeables.closeQuietly(client);
        }
        ILoggerFactory loggerFactory = LoggerFactory.getILoggerFactory();
        if(loggerFactory instanceof LoggerContext) {
          LoggerContext context = (LoggerContext)loggerFactory;
          context.stop();
        }
      }
    }));
  }

  /**
   * Gets runId of the flow.
   */
  public final String getRunId() {
    return runId.getId();
  }

  /**
   * Sets the runId
   * @param runId to be set
   */
  public final void setRunId(RunIdentifier runId) {
    this.runId = runId;
  }

  /**
   * Returns the flow definition.
   *
   * @return a {@link com.meltalia.flow.definition.api.FlowDefinition}
   *         represent the flow definition
   */
  protected final FlowDefinition getFlowDefinition() {
    return flowZKHandler.getFlowDefinition(id);
  }

  /**
   * Returns the version of the flow.
   *
   * @return integer representing the version of the flow
   */
  protected final int getVersion() {
    return id.getVersion();
  }

  /**
   * Returns the name of the flow runner flow.
   *
   * @return String representing the name of the flow
   */
  protected final String getFlowName() {
    return id.getFlowId();
  }

  /**
   * Checks if the flowlet is a source flowlet.
   *
   * @param flowlet instance of {@link Flowlet}
   * @return true if the flowlet is a source flowlet
   */
  protected final boolean isSource(Class<? extends Flowlet> flowlet) {
    // True for SourceFlowlet itself and for any class that extends or implements it.
    return SourceFlowlet.class.isAssignableFrom(flowlet);
  }

  /**
   * Returns the resource info.
   */
  public final ResourceRegInfo getResourceInfo() {
    return flowZKHandler.getResourceInfo(id);
  }

  /**
   * Returns the flow identifier.
   */
  public final FlowIdentifier getFlowIdentifier() {
    return id;
  }

  /**
   * Start the flow.
   *
   * @throws com.meltalia.api.flow.FlowRunnerException
   */
  public final void start() throws FlowRunnerException {
    // Cleans up any closeable that was opened during the initialization
    // this is in cause if you ended up calling start twice after stop.
    closeables.clear();

    try {
      // Falls back to a local ensemble when no quorum is configured.
      String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
      client = ZookeeperClientProvider.getClient(zkEnsemble, 1000);
      closeables.add(client);

      flowZKHandler = new FlowZKHandler(conf, client);
      // Needs flowZKHandler, so it can only come after the client is made; if getClient itself
      // failed, setStatus in the catch blocks has no handler and writes nothing.
      setStatus(FlowState.STARTING);

      // Perform initialization of the flow runner.
      doConfigure();

      // Start the flow runner.
      doStart();

      // Connect to the zookeeper to monitor any new commands being
      // issued by the manager for this flowlet.
      String path =  String.format("/meltalia/apps/%s/%s/%s/%d",
        this.id.getAccountId(),
        this.id.getApplicationId(), this.id.getFlowId(), this.id.getVersion());

      // The cache watches the flow's version node, so its "command" child is the path FlowObserver
      // matches; both path formats must stay identical or commands are never seen. The true flag
      // caches node data, which childEvent reads as the command text.
      childrenCache = new PathChildrenCache(client, path, true);
      childrenCache.getListenable().addListener(
        new AbstractFlowRunner.FlowObserver(this.id, this)
      );
      childrenCache.start();
      closeables.add(childrenCache);

      // A new latch for this run, so that monitor() blocks until this run stops.
      stopLatch = new CountDownLatch(1);
      // Set only after every step succeeded.
      stopped = false;  // Marks the runnable state.
    } catch (IOException e) {
      // Any failure reports FAILED in ZooKeeper and is rethrown wrapped, so callers see only
      // FlowRunnerException.
      setStatus(FlowState.FAILED);
      throw new FlowRunnerException("Unable to connect to zookeeper.", e);
    } catch (Exception e) {
      setStatus(FlowState.FAILED);
      throw new FlowRunnerException(e);
    } catch (Throwable t) {
      setStatus(FlowState.FAILED);
      throw new FlowRunnerException(t);
    } finally {
      // A failed start leaves stopped true, so stop() returns at once; what it opened is closed
      // here.
      if (stopped) {
        closeAll();
      }
    }
  }

  /**
   * Stop the flow.
   *
   * @throws FlowRunnerException
   */
  public final void stop() throws FlowRunnerException {
    if (!isRunning()) {
      return;
    }
    // Marked before doStop() so a second stop(), for example a STOP command arriving during
    // shutdown, returns early instead of running doStop() twice.
    stopped = true;
    try {
      setStatus(FlowState.STOPPING);
      doStop();
      setStatus(FlowState.STOPPED);
    } finally {
      // Clean up all the closeables, also when doStop() failed.
      closeAll();
      // Releases monitor(), which blocks on the latch of this run.
      stopLatch.countDown();
    }
  }

  /**
   * Closes the closeables in reverse order of opening and forgets them.
   */
  private void closeAll() {
    Collections.reverse(closeables);
    for(Closeable c : closeables) {
      Closeables.closeQuietly(c);
    }
    closeables.clear();
  }

  /**
   * Returns the state of the flow runner.
   *
   * @return false if the flow is stopped, true if it is in active state
   */
  protected final synchronized boolean isRunning() {
    return !stopped;
  }

  /**
   * Sets state of the flow.
   *
   * @param state to be updated
   */
  protected final void setStatus(FlowState state) {
    // No handler exists when the ZooKeeper client could not be made.
    if (flowZKHandler != null) {
      flowZKHandler.setFlowStatus(this.id, this.runId, state);
    }
  }

  /**
   * Returns the flowlet definition. Null if none found.
   */
  protected final FlowletDefinition getFlowletDefinition(
    FlowDefinition flowDefinition, String flowletId) {
    Preconditions.checkNotNull(flowletId);
    // Rejects null or empty ids up front; a null return means no flowlet of that name exists.
    Preconditions.checkArgument(!flowletId.isEmpty());

    Collection<? extends FlowletDefinition> definitions
      = flowDefinition.getFlowlets();

    for (FlowletDefinition definition : definitions) {
      if (flowletId.equals(definition.getName())) {
        return definition;
      }
    }
    return null;
  }

  /**
   * Returns the {@link Configuration}.
   */
  protected final Configuration getConfiguration() {
    return conf;
  }
  /**
   * Method that needs to overriden by actual implementation for
   * initialization of the flow.
   */
  protected abstract void doConfigure() throws FlowRunnerException;

  /**
   * Method kicks in the actual start of the flowlet process
   * by the concrete implementation.
   */
  protected abstract void doStart() throws FlowRunnerException;

  /**
   * Method that needs to be implemented by the concrete implementation for
   * monitoring of the flowlet instances.
   */
  protected abstract void doMonitor() throws FlowRunnerException;

  /**
   * Method that needs to be implemented by the concrete implementation for
   * stopping the flowlet.
   */
  protected abstract void doStop() throws FlowRunnerException;

  /**
   * Starts a thread that monitors the flowlets and waits on the un-filled
   * {@link CountDownLatch}.
   *
   * @throws FlowRunnerException raised from the implementation of doMonitor()
   */
  public final void monitor() throws FlowRunnerException {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Polls doMonitor() roughly every 100 ms until it throws or the runner stops.
        while(isRunning()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            // An interrupt ends the polling thread by escaping run(), not by a clean exit.
            throw new RuntimeException(e);
          }
          try {
            doMonitor();
          } catch (FlowRunnerException e) {
            Log.error("Failed while monitoring the application. " +
                        "Reason : {}.", e.getMessage());
            break;
          }
        }
      }
    }).start();

    try {
      // Blocks the caller until stop() counts the latch down; an interrupt also returns early,
      // without stopping the runner.
      stopLatch.await();
    } catch (InterruptedException e) {
    }
  }

  /**
   * Called to indicate reconfiguration of the flow.
   */
  private final void reconfigure() throws FlowRunnerException {
    doReconfigure();
  }

  /**
   * Concrete implementations need to provide the implementation for
   * reconfiguration.
   *
   * @throws FlowRunnerException
   */
  protected abstract void doReconfigure() throws FlowRunnerException;
}
