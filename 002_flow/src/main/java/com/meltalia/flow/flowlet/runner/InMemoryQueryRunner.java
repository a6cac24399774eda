/*
 * Runs a query provider through a QueryProviderProcessor behind the FlowletRunner interface. start
 * starts the processor; on failure it calls stop and returns false. ruok reports the processor's
 * running state, and stop always ends with the stopped flag set.
 */
package com.meltalia.flow.flowlet.runner;

import com.meltalia.api.query.QueryProvider;
import com.meltalia.flow.flowlet.runner.actors.QueryProviderProcessor;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a query provider in memory.
 */
public class InMemoryQueryRunner implements FlowletRunner {
  private static Logger Log = LoggerFactory.getLogger(InMemoryQueryRunner.class);

  private final FlowletExecutionContext ctx;
  private final QueryProviderProcessor qpp;
  /**
   * Starts true, so isStopped reports stopped until a start succeeds.
   */
  private boolean stopped = true;

  /**
   * Construct instance of InMemoryQueryRunner.
   * @param provider  A reference to the query provider
   * @param ctx execution context
   */
  public InMemoryQueryRunner(QueryProvider provider, FlowletExecutionContext ctx) {
    this.qpp = new QueryProviderProcessor(provider, ctx);
    this.ctx = ctx;
  }

  @Override
  public String getName() {
    // The runner is named by the flow id, not a flowlet id.
    return ctx.getFlowId();
  }

  @Override
  public boolean start(ExecutorService service) {
    try {
      qpp.start();
      stopped = false;
      return true;
    } catch(Exception e) {
      Log.warn("Failed to start query provider processor. Reason : {}", e.getMessage());
      // Stopping after a failed start releases whatever the processor began and leaves stopped
      // true.
      stop("Error, shutting down.");
    } catch(Throwable t) {
      Log.warn("Failed to start query provider processor. Reason : {}", t.getMessage());
      stop("Error, shutting down.");
    }
    return false;
  }

  @Override
  public boolean ruok() {
    return qpp.isRunning();
  }

  @Override
  public void stop(String reason) {
    try {
      qpp.stop();
    } catch(Exception e) {
      Log.warn("Failed to stop query provider processor. Reason : {}", e.getMessage());
    } finally {
      // The finally block sets the flag even when qpp.stop throws.
      stopped = true;
    }
  }

  public boolean isStopped() {
    return stopped;
  }
}
