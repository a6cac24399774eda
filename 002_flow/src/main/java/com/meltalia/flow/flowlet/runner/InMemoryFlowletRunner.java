package com.meltalia.flow.flowlet.runner;

import akka.AkkaException;
import scala.concurrent.Await;
import scala.concurrent.Future;
import akka.pattern.Patterns;
import scala.concurrent.duration.Duration;

import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.esotericsoftware.minlog.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A flowlet in-memory runner.
 * <p>
 *
 * The flowlet runner uses {@link com.meltalia.flow.flowlet.runner.actors.FlowletDriver} to drive the control
 * path of the flowlet. It sends the control command to start or stop the flowlet and also initiates the
 * {@link com.meltalia.flow.flowlet.runner.actors.FlowletDriver#run()} method of the actor.
 *
 * This flowlet run uses the flowlet reference returned by using {@link FlowletRunnerFactory} to get reference
 * to flowlet and it's driver.
 *
 */
public final class InMemoryFlowletRunner implements FlowletRunner {


  /**
   * Flowlet reference
   */
  private final FlowletRef ref;

  /**
   * Flowlet execution context.
   */
  private final FlowletExecutionContext cxt;

  /**
   * Running flag; only initialized.
   */
  private volatile boolean running;

  /**
   * Set to true once the driver has been started.
   */
  private volatile boolean started;

  /**
   * The flowlet does not run until start hands the driver to an executor.
   */
  public InMemoryFlowletRunner(FlowletRef ref, FlowletExecutionContext cxt) {
    this.ref = ref;
    this.cxt = cxt;
    this.running = false;
    this.started = false;
  }

  /**
   * @return actor reference for this runner.
   */
  public FlowletRef getFlowletRef() {
    return this.ref;
  }

  /**
   * @return execution context associated with this runner.
   */
  public FlowletExecutionContext getFlowletExecutionContext() {
    return this.cxt;
  }

  /**
   * @return name of the flowlet associated with this flowlet runner.
   */
  @Override
  public String getName() {
    return this.cxt.getFlowletId();
  }

  /**
   * Starts the running the flowlet.
   * @param service
   * @return true if the flowlet is successfully started.
   */
  @Override
  public synchronized boolean start(final ExecutorService service) {
    // Calling start more than once submits the driver only once. It always returns true, even if
    // the executor refuses the task.
    if (! started) {
      service.execute(ref.getDriver());
      started = true;
    }
    return true;
  }

  /**
   * Checks if all the flowlet components are alive.
   * The checks are done here :
   *
   * <ul>
   *   <li>Flowlet driver.</li>
   *   <li>Primary flowlet actor.</li>
   *   <li>Flowlet OCP.</li>
   * </ul>
   *
   * This method needs additional implement for checking health of data operation.
   *
   * @return true if all the components are alive; false otherwise.
   */
  @Override
  public boolean ruok() {
    // Healthy only if the driver is running and neither actor has terminated.
    if( ref.getDriver().isAborted() || ref.getDriver().isStopped()) {
      return false;
    }

    if (ref.getFlowlet().isTerminated()) {
      return false;
    }

    if (ref.getOcp().isTerminated()) {
      return false;
    }

    return true;
  }

  /**
   * Stops the flowlet.
   * @param reason for stopping the flowlet.
   */
  @Override
  public synchronized void stop(String reason) {
    // The driver is told to stop first, so no new work goes to the actors while they shut down.
    Log.info(reason);
    ref.getDriver().stop(reason);

    // as flowlet is going to be shutdown, get rid of it's metric information.
    OverlordMetricsReporter.clear(this.cxt.getRunId());
    try {
      // Short pause so that messages already sent can drain before the graceful stop is requested.
      Thread.sleep(100);
    } catch(InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    try {
      // Each actor gets 2 seconds to stop gracefully, and each await waits 3 seconds, so a hung
      // actor holds stop() for about 6 seconds at most.
      Future<Boolean> s1 = Patterns.gracefulStop(ref.getFlowlet(), Duration.create(2, TimeUnit.SECONDS),
        FlowletRunnerFactory.getSystem(cxt.getFlowId()));
      Future<Boolean> s2 = Patterns.gracefulStop(ref.getOcp(), Duration.create(2, TimeUnit.SECONDS),
        FlowletRunnerFactory.getSystem(cxt.getFlowId()));
      Await.result(s1, Duration.create(3, TimeUnit.SECONDS));
      Await.result(s2, Duration.create(3, TimeUnit.SECONDS));
    } catch (AkkaException e) {
      Log.error("Unable to stop flowlet {} processors.", ref.getName());
    } catch (Exception e) {
      Log.error("Unable to stop flowlet {} processors.", ref.getName());
    }
    // Cleared even when shutdown failed, so isStopped() reports true and start() can submit the
    // driver again.
    started = false;
  }

  /**
   * @return true of the flowlet is in stopped state.
   */
  public synchronized boolean isStopped() {
    return ! started;
  }
}
