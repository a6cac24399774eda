/*
 * Runs flows through InMemoryFlowServiceHandler, using the base class's in-memory ZooKeeper and an
 * in-memory operation executor. Each flow test builds a Simple.MyFlow archive and deploys it
 * through FlowTestHelper after setting up a FAR service handler. It then addresses the flow as
 * application "personalization", flow "correct", taking the account and version from the returned
 * resource identifier. Status checks compare strings such as UNDEFINED, DEPLOYED, RUNNING,
 * STOPPING and STOPPED, and fixed sleeps give background work time to finish.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FlowTestHelper;
import com.meltalia.flow.InMemoryZookeeperBaseTest;
import com.meltalia.flow.manager.server.internal.FlowManagerSingleNodeServer;
import com.meltalia.flow.manager.server.internal.InMemoryFlowServiceHandler;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests flow manager server with in memory zookeeper and data fabric.
 */
public class FlowManagerSingleNodeServerTest extends InMemoryZookeeperBaseTest {

  @Test
  public void testStartAndStopOfSingleNodeServer() throws Exception {
    File jarFile = FARForTest.Simple("SimpleTesting", "Simple.MyFlow");
    // Deploy sample flow.
    FlowTestHelper.getFARServiceHandler(getZookeeperClient(), getConfiguration());
    ResourceIdentifier resourceIdentifier = FlowTestHelper.deploy(jarFile);

    Injector injector = Guice.createInjector(new Module[] { new DataFabricModules().getInMemoryModules() });
    OperationExecutor executor = injector.getInstance(OperationExecutor.class);

    FlowIdentifier flowIdentifier = new FlowIdentifier();
    flowIdentifier.setAccountId(resourceIdentifier.getAccountId());
    flowIdentifier.setApplicationId("personalization");
    flowIdentifier.setFlowId("correct");
    flowIdentifier.setVersion(resourceIdentifier.getVersion());

    FlowServiceHandler serviceHndl = new InMemoryFlowServiceHandler(getZookeeperClient(),
      configuration, executor);
    RunIdentifier identifier = serviceHndl.start(flowIdentifier);
    Thread.sleep(1000);
    // Stopping one second after the start must hand back the same run identifier that start
    // produced; the assertion below compares the two.
    RunIdentifier identifier1 = serviceHndl.stop(flowIdentifier);
    
    // After running a flow for sometime, when we stop they should both match.
    Assert.assertTrue(identifier.equals(identifier1));
  }

  @Test
  public void testStartOnAPortInUseFails() throws Exception {
    OperationExecutor executor = Guice.createInjector(new DataFabricModules().getInMemoryModules())
      .getInstance(OperationExecutor.class);
    // The helper is given a new single-node server, the ZooKeeper connection string and the
    // property name "flow.manager.server.port", and asserts that start fails when that port is
    // already taken.
    FlowTestHelper.assertStartFailsOnAPortInUse(new FlowManagerSingleNodeServer(executor), getConnectionString(),
                                                "flow.manager.server.port");
  }

  @Test
  public void testMultipleDeploysAndStarting() throws Exception {
    File jarFile = FARForTest.Simple("SimpleTesting", "Simple.MyFlow");
    // Deploy sample flow.
    FlowTestHelper.getFARServiceHandler(getZookeeperClient(), getConfiguration());
    ResourceIdentifier id1 = FlowTestHelper.deploy(jarFile);

    Injector injector = Guice.createInjector(new Module[] { new DataFabricModules().getInMemoryModules() });
    OperationExecutor executor = injector.getInstance(OperationExecutor.class);

    FlowIdentifier flowIdentifier = new FlowIdentifier();
    flowIdentifier.setAccountId(id1.getAccountId());
    flowIdentifier.setApplicationId("personalization");
    flowIdentifier.setFlowId("correct");
    flowIdentifier.setVersion(id1.getVersion());

    FlowServiceHandler serviceHndl = new InMemoryFlowServiceHandler(getZookeeperClient(),
      configuration, executor);
    
    FlowStatus status = serviceHndl.status(flowIdentifier);
    RunIdentifier identifier = serviceHndl.start(flowIdentifier);
    // A started run must carry an id that is neither null nor empty.
    Assert.assertTrue(identifier.getId() != null && !identifier.getId().equals(""));
    
    // Let's deploy again.
    FlowTestHelper.getFARServiceHandler(getZookeeperClient(), getConfiguration());
    ResourceIdentifier id2 = FlowTestHelper.deploy(jarFile);
    // The flow is now addressed by the second deploy's version while the first version is still
    // running, and that version is expected to report UNDEFINED.
    flowIdentifier.setVersion(id2.getVersion());
    status = serviceHndl.status(flowIdentifier);
    Assert.assertEquals("UNDEFINED", status.getStatus());
    // Switching back to the first version lets stop reach the run started above.
    flowIdentifier.setVersion(id1.getVersion());
    serviceHndl.stop(flowIdentifier);
    FlowTestHelper.getFARServiceHandler(getZookeeperClient(), getConfiguration());
    ResourceIdentifier id3 = FlowTestHelper.deploy(jarFile);
    
    // The five-second sleep gives the third deploy time to settle before its version is expected
    // to report DEPLOYED.
    Thread.sleep(5000);
    flowIdentifier.setVersion(id3.getVersion());
    status = serviceHndl.status(flowIdentifier);
    Assert.assertTrue("DEPLOYED".equals(status.getStatus()));
    
    Thread.sleep(3000);
    serviceHndl.start(flowIdentifier);
    status = serviceHndl.status(flowIdentifier);
    Assert.assertTrue("RUNNING".equals(status.getStatus()));
    serviceHndl.stop(flowIdentifier);
    
    Thread.sleep(3000);
    status = serviceHndl.status(flowIdentifier);
    // Either STOPPING or STOPPED passes, because the stop may still be in progress after three
    // seconds.
    Assert.assertTrue("STOPPING".equals(status.getStatus())
      || "STOPPED".equals(status.getStatus()));
  }
}
