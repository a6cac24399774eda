/*
 * Checks start, stop, stopAll and setInstances of the in-memory flow service on one flow, deployed
 * once for the class through the shared FAR handler in FlowTestHelper. Each test starts the
 * "correct" flow of account "demo". Each one ends by waiting until the flow is stopped and its run
 * id is cleared, so the next test can start it again.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FlowTestHelper;
import com.meltalia.flow.InMemoryZookeeperBaseTest;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.manager.server.internal.FARServiceImpl;
import com.meltalia.flow.manager.server.internal.InMemoryFlowServiceHandler;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.FARServiceException;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.inject.Guice;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Flow service jobs on a deployed flow: stop, stopAll, setInstances, and what a running flow refuses.
 */
public class FlowServiceJobsTest extends InMemoryZookeeperBaseTest {
  /**
   * Built after the deploy, so the flow exists by the time tests start it.
   */
  private static FlowServiceHandler handler;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Must come first, because it creates the static handler that FlowTestHelper.deploy uses.
    FlowTestHelper.getFARServiceHandler(client, configuration);
    FlowTestHelper.deploy(FARForTest.Simple("FlowServiceJobsTest", "Simple.MyFlow"));
    handler = new InMemoryFlowServiceHandler(client, configuration,
      Guice.createInjector(new DataFabricModules().getInMemoryModules()).getInstance(OperationExecutor.class));
  }

  private static FlowIdentifier flow() {
    return new FlowIdentifier("demo", "personalization", "correct", -1);
  }

  /**
   * Waits until the flow is STOPPED and its run has been released by the handler.
   */
  private static void assertStoppedAndReleased() throws Exception {
    FlowStatus status = handler.status(flow());
    // Polls at most 100 times with 100 ms sleeps until the status is STOPPED and the run id is
    // empty. The asserts below then show which of the two did not hold.
    for (int i = 0; i < 100 && !("STOPPED".equals(status.getStatus()) && status.getRunId().getId().isEmpty()); i++) {
      Thread.sleep(100);
      status = handler.status(flow());
    }
    Assert.assertEquals("STOPPED", status.getStatus());
    Assert.assertEquals("", status.getRunId().getId());
  }

  @Test
  public void testRunningFlowRefusesStartAndRemove() throws Exception {
    handler.start(flow());
    try {
      handler.start(flow());
      Assert.fail();
    } catch (FlowServiceException e) {
      // expected
    }
    try {
      // Passing the same client returns the handler cached in beforeClass.
      new FARServiceImpl(FlowTestHelper.getFARServiceHandler(client, configuration))
        .remove(new DelegationToken("MELTALIA"), flow());
      Assert.fail();
    } catch (FARServiceException e) {
      Assert.assertEquals("Flow is running, please stop the flow first.", e.getMessage());
    }
    handler.stop(flow());
    assertStoppedAndReleased();
  }

  @Test
  public void testSetInstancesChangesFlowletInstances() throws Exception {
    FlowIdentifier id = flow();
    handler.start(id);
    // Requests 3 instances of the compute flowlet, and the count is read back from ZooKeeper.
    handler.setInstances(flow(), "compute", 3);
    Assert.assertEquals(3, new FlowZKHandler(configuration, client).getInstanceCount(id, "compute"));
    handler.stop(flow());
    assertStoppedAndReleased();
  }

  @Test
  public void testStartRightAfterStopKeepsTheNewRun() throws Exception {
    handler.start(flow());
    handler.stop(flow());
    // Waits up to 50 × 100 ms = 5 s for STOPPED before starting again.
    for (int i = 0; i < 50 && !"STOPPED".equals(handler.status(flow()).getStatus()); i++) {
      Thread.sleep(100);
    }
    RunIdentifier run = handler.start(flow());
    // Past the stop's 5 second grace period, whose end releases only the run it stopped.
    Thread.sleep(6000);
    Assert.assertEquals(run.getId(), handler.status(flow()).getRunId().getId());
    handler.stop(flow());
    assertStoppedAndReleased();
  }

  @Test
  public void testStopAllStopsRunningFlows() throws Exception {
    handler.start(flow());
    // stopAll takes an account name and stops that account's running flows.
    handler.stopAll("demo");
    assertStoppedAndReleased();
  }
}
