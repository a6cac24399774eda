package com.meltalia.flow.runner;

import ch.qos.logback.classic.LoggerContext;

import com.meltalia.api.flow.FlowRunner;
import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.api.QueryDefinition;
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

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 *   Every Master Runner extends from this class. This class provides functionality
 *   which is common to all Master Runners.
 * </p>
 */
public abstract class AbstractMasterRunner implements FlowRunner {
  public static final Logger LOG = LoggerFactory.getLogger(AbstractMasterRunner.class);

  // Identifier of the flow being run.
  protected final FlowIdentifier id;

  // All configuration parameters are stored in this member.
  protected final CConfiguration conf;

  // ZooKeeper client handling.
  protected CuratorFramework client;

  // Utilities related to flow are carried out by this class.
  protected FlowZKHandler flowZKHandler;

  // Mark true if the flow is stopped.
  private volatile boolean stopped;

  // FlowObserver that receives the command events from zookeeper
  private FlowObserver observer;

  // Listen for changes in command node.
  private PathChildrenCache childrenCache;

  // List of closeable to free the resources at the end.
  private List<Closeable> closeables = Lists.newArrayList();

  // A latch indicating the execution stopping time.
  private volatile CountDownLatch stopLatch = new CountDownLatch(1);

  private RunIdentifier runId;

  /**
   * <p>
   *   FlowObserver class that observes the ZK interface.
   * </p>
   */
  private class FlowObserver implements PathChildrenCacheListener {
    private FlowIdentifier id;
    private AbstractMasterRunner runner;
    private String watchedPath;

    /**
     * Builds the exact path of the command child node so events for other children of the flow
     * node are ignored.
     */
    public FlowObserver(FlowIdentifier id, AbstractMasterRunner runner) {
      this.id = id;
      this.runner = runner;
      String path =
        String.format("/meltalia/apps/%s/%s/%s/%d", id.getAccountId(), id.getApplicationId(),
                      id.getFlowId(), id.getVersion());
      watchedPath = String.format("%s/command", path);
    }

    @Override
    public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
      // Removal or data-less events carry nothing to act on, so they are dropped.
      if(event == null || event.getData() == null) { return; }
      if(watchedPath.equals(event.getData().getPath())) {
        // Decoded with the platform default charset; only the exact strings "STOP" and
        // "RECONFIGURE" trigger anything, any other value is ignored.
        String command = new String(event.getData().getData());
        if("STOP".equals(command)) {
          // Flow received a stop signal.
          LOG.info("Received signal to stop flowlets of flow '{}'. ({})", id.getFlowId(), id.toString());
          // Runs on the cache's event thread; stop() closes this same cache while handling the
          // event.
          runner.stop();
        } else if ("RECONFIGURE".equals(command)) {
          LOG.info("Received signal to reconfigure the flow '{}'", id.getFlowId());
          runner.reconfigure();
        }
      }
    }
  }

  protected AbstractMasterRunner(FlowIdentifier identifier, CConfiguration conf) {
    this.id = identifier;
    this.conf = conf;
    stopped = true;
    runId = new RunIdentifier(UUID.randomUUID().toString());
  }

  /**
   * Only this constructor registers the shutdown hook, so runners built with the other constructor
   * leave ZooKeeper and logging cleanup to stop().
   */
  protected AbstractMasterRunner(FlowIdentifier identifier, RunIdentifier runId, CConfiguration conf) {
    this.id = identifier;
    this.conf = conf;
    this.stopped = true;
    this.runId = runId;
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        // Cleanup the zkclient connection.
        if(childrenCache != null) {
          // Cache is closed before the client because the cache depends on the client connection.
          Closeables.closeQuietly(childrenCache);
        }

        if(client != null) {
          Closeables.closeQuietly(client);

        }

        // Stop the logging context.
        ILoggerFactory factory = LoggerFactory.getILoggerFactory();
        // Stopping the logback context flushes pending appenders; other logging backends are left
        // untouched.
        if(factory instanceof LoggerContext) {
          LoggerContext context = (LoggerContext)factory;
          context.stop();
        }
      }
    }));
  }

  public final String getRunId() {
    return runId.getId();
  }

  public final void setRunId(RunIdentifier runId) {
    this.runId = runId;
  }

  protected final FlowDefinition getFlowDefinition() {
    return flowZKHandler.getFlowDefinition(id);
  }

  protected final QueryDefinition getQueryDefinition() {
    return flowZKHandler.getQueryDefinition(id);
  }

  protected final int getVersion() {
    return id.getVersion();
  }

  protected final String getFlowName() {
    return id.getFlowId();
  }

  protected final boolean isSource(Class<? extends Flowlet> flowlet) {
    return SourceFlowlet.class.isAssignableFrom(flowlet);
  }

  public final ResourceRegInfo getResourceInfo() {
    return flowZKHandler.getResourceInfo(id);
  }

  public final FlowIdentifier getFlowIdentifier() {
    return this.id;
  }

  /**
   * Creates client connection with Zookeeper, configures and starts the flow and
   * then watches the flow's node for commands.
   */
  public final void start() throws MasterRunnerException {
    // Clears resources from any earlier run so stop() closes only those opened by this start.
    closeables.clear();
    try {
      String zkEnsemble = conf.get("zookeeper.quorum", "localhost:2181");
      // The quorum defaults to localhost:2181 when not configured; 1000 is passed as the client's
      // timeout argument.
      client = ZookeeperClientProvider.getClient(zkEnsemble, 1000);
      closeables.add(client);
      // Must exist before setStatus, which writes the state through this handler.
      flowZKHandler = new FlowZKHandler(conf, client);

      setStatus(FlowState.STARTING);
      doConfigure();
      doStart();

      String path =
        String.format("/meltalia/apps/%s/%s/%s/%d", id.getAccountId(), id.getApplicationId(),
                      id.getFlowId(), id.getVersion());
      // Watches the flow node itself; the observer filters down to its command child. The true
      // flag caches node data so commands can be read.
      childrenCache = new PathChildrenCache(client, path, true);
      childrenCache.getListenable().addListener(new FlowObserver(id, this));
      childrenCache.start();
      // Added after the client so the reverse close in stop() closes the cache before the client.
      closeables.add(childrenCache);
      // A new latch for this run, so that monitor() blocks until this run stops.
      stopLatch = new CountDownLatch(1);
      // Reached only when every step succeeded.
      stopped = false;
    } catch (IOException e) {
      // setStatus needs flowZKHandler; if the client could not be created it is null and nothing
      // is written.
      setStatus(FlowState.FAILED);
      throw new MasterRunnerException("Unable to connect to zookeeper.", e);
    } catch (Exception e) {
      setStatus(FlowState.FAILED);
      throw new MasterRunnerException(e);
    } catch(Throwable t) {
      setStatus(FlowState.FAILED);
      throw new MasterRunnerException(t);
    } finally {
      // A failed start leaves the runner reporting not running and stop() does nothing, so what it
      // opened is closed here.
      if(stopped) {
        closeAll();
      }
    }
  }

  /**
   * <p>
   *   Stops the currently running execution and closes the client connections.
   * </p>
   */
  public final void stop() throws MasterRunnerException {
    // Makes a second stop, including one triggered by a repeated STOP command, a no-op.
    if(!isRunning()) { return; }
    // Set before doStop so concurrent isRunning checks already see the runner as stopping.
    stopped = true;
    try {
      setStatus(FlowState.STOPPING);
      doStop();
      setStatus(FlowState.STOPPED);
    } finally {
      // Also when doStop failed.
      closeAll();
      // Releases the thread blocked in monitor() on the latch of this run.
      stopLatch.countDown();
    }
  }

  /**
   * We need to close connections in reverse order; they are forgotten afterwards.
   */
  private void closeAll() {
    Collections.reverse(closeables);
    for(Closeable c : closeables) {
      Closeables.closeQuietly(c);
    }
    closeables.clear();
  }

  protected final synchronized boolean isRunning() {
    return !stopped;
  }

  protected final void setStatus(FlowState state) {
    // No handler exists when the ZooKeeper client could not be made.
    if(flowZKHandler != null) {
      flowZKHandler.setFlowStatus(id, runId, state);
    }
  }

  protected final FlowletDefinition getFlowletDefinition(FlowDefinition flowDefinition, String flowletId) {
    Preconditions.checkNotNull(flowletId);
    Preconditions.checkArgument(!flowletId.isEmpty());
    Collection<? extends FlowletDefinition> definitions = flowDefinition.getFlowlets();
    for(FlowletDefinition definition : definitions) {
      if(flowletId.equals(definition.getName())) {
        return definition;
      }
    }
    // Returns null when no flowlet has that name; callers must check.
    return null;
  }

  protected final CConfiguration getConfiguration() {
    return conf;
  }

  /**
   * Blocks the caller until stop() is called, while a separate thread calls doMonitor every 100
   * ms. The thread ends on the first MasterRunnerException or when the runner stops.
   */
  public final void monitor() throws MasterRunnerException {
    Thread  t = new Thread(new Runnable() {
      @Override
      public void run() {
        while(isRunning()) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            throw new RuntimeException(e);
          }
          try {
            doMonitor();
          } catch(MasterRunnerException e) {
            LOG.error("Failed while monitoring the application. Reason : {}.", e.getMessage());
            return;
          }
        }
      }
    });
    t.start();
    try {
      stopLatch.await();
    } catch (InterruptedException e) {
      // NOOP
    }
  }

  private void reconfigure() throws MasterRunnerException {
    doReconfigure();
  }

  protected abstract void doReconfigure() throws MasterRunnerException;

  protected abstract void doConfigure() throws MasterRunnerException;

  protected abstract void doStart() throws MasterRunnerException;

  protected abstract void doStop() throws MasterRunnerException;

  protected abstract void doMonitor() throws MasterRunnerException;

}
