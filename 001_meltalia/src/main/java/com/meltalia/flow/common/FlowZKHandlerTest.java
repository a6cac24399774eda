/*
 * Exercises FlowZKHandler against the ZooKeeper client supplied by InMemoryZookeeperBaseTest. Each
 * test either seeds nodes directly under /meltalia/apps/<account>/<application>/<flow>/<version>
 * with createPath or addDataToNode, or writes through the handler, and then reads back through the
 * handler and compares. Several tests reuse the demo/personalization/correct prefix with versions
 * 1 to 3. A FlowDefinition built once before all tests serves as the expected value for the
 * definition round trip.
 */
package com.meltalia.flow.common;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.common.builder.Builder;
import com.meltalia.flow.InMemoryZookeeperBaseTest;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.netflix.curator.utils.EnsurePath;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests for {@link FlowZKHandler}
 */
public class FlowZKHandlerTest extends InMemoryZookeeperBaseTest {
  /**
   * Built once in beforeClass and used by testGetSetFlowDefinition as both the value written and
   * the value the read-back must equal.
   */
  private static FlowDefinition definition;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Describes a flow named "test" in application "personalization" whose three flowlets form a
    // linear chain, A1 to A2 to A3.
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    specifier.name("test");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("A1", Flowlet.class, 1);
    specifier.flowlet("A2", Flowlet.class, 1);
    specifier.flowlet("A3", Flowlet.class, 2);
    specifier.connection("A1", "A2");
    specifier.connection("A2", "A3");
    // The specifier is cast to a raw Builder to reach build(), so the unchecked-conversion warning
    // is suppressed on this declaration.
    @SuppressWarnings("unchecked") Builder<FlowDefinition> flowDefinitionBuilder = ((Builder)specifier);
    definition = flowDefinitionBuilder.build();
  }

  @Test
  public void testGetSetFlowDefinition() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());
    FlowIdentifier identifier = new FlowIdentifier("demo", "personalization", "correct", 1);

    // The path follows the identifier's fields in order: account demo, application
    // personalization, flow correct, version 1, then "definition". EnsurePath creates every
    // missing node along it before the handler writes.
    EnsurePath path = new EnsurePath("/meltalia/apps/demo/personalization/correct/1/definition");
    path.ensure(getZookeeperClient().getZookeeperClient());

    Assert.assertTrue(zkHandler.setFlowDefinition(identifier, definition));
    FlowDefinition zkDefinition = zkHandler.getFlowDefinition(identifier);
    Assert.assertNotNull(zkDefinition);
    // The definition must survive being written to ZooKeeper and read back as an equal object.
    Assert.assertTrue(zkDefinition.equals(definition));
  }

  @Test
  public void testNegativeVersionOrUnknownVersionPicksLatestPush() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());

    // Three versions are seeded, but only version 3 carries a filename. Versions 1 and 2 hold the
    // empty JSON object "{}".
    Assert.assertTrue(createPath("/meltalia/apps/demo/personalization/correct/1/resource"));
    Assert.assertTrue(createPath("/meltalia/apps/demo/personalization/correct/2/resource"));
    Assert.assertTrue(createPath("/meltalia/apps/demo/personalization/correct/3/resource"));

    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/1/resource", "{}".getBytes()));
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/2/resource", "{}".getBytes()));
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/3/resource",
                                    "{ \"filename\" : \"A.jar\"}".getBytes()));

    FlowIdentifier identifier = new FlowIdentifier();
    identifier.setAccountId("demo");
    identifier.setApplicationId("personalization");
    identifier.setFlowId("correct");

    // unknown version
    identifier.setVersion(-1);
    // Version -1 has no node of its own. Reading "A.jar" proves the handler resolved it to version
    // 3, the highest of 1, 2 and 3.
    ResourceRegInfo info = zkHandler.getResourceInfo(identifier);
    Assert.assertTrue("A.jar".equals(info.getFilename()));
  }

  @Test
  public void testClearingZKStatus() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());

    // The seeded statuses are version 1 DEPLOYED, version 2 RUNNING and version 3 STARTING.
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/1/status", "DEPLOYED".getBytes()));
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/2/status", "RUNNING".getBytes()));
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/correct/3/status", "STARTING".getBytes()));

    List<String> paths = new ArrayList<String>();
    paths.add("/meltalia/apps/demo/personalization/correct/3");
    // This runs against the version 3 path with STARTING while that node still reads STARTING,
    // before the status is cleared.
    zkHandler.areAllFlowletInstances(paths, FlowState.STARTING);
    // clear zk status
    zkHandler.clearZKStatus();
    FlowIdentifier identifier = new FlowIdentifier();
    identifier.setAccountId("demo");
    identifier.setApplicationId("personalization");
    identifier.setFlowId("correct");
    identifier.setVersion(1);

    // After clearZKStatus, version 1 keeps DEPLOYED, while versions 2 (RUNNING) and 3 (STARTING)
    // both read back as STOPPED.
    FlowState state = zkHandler.getFlowStatus(identifier);
    Assert.assertTrue(state == FlowState.DEPLOYED);

    identifier.setVersion(2);
    state = zkHandler.getFlowStatus(identifier);
    Assert.assertTrue(state == FlowState.STOPPED);

    identifier.setVersion(3);
    state = zkHandler.getFlowStatus(identifier);
    Assert.assertTrue(state == FlowState.STOPPED);
  }

  @Test
  public void testReconfigureSerialization() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());
    FlowIdentifier identifier = new FlowIdentifier();
    identifier.setAccountId("demo");
    identifier.setApplicationId("personalization");
    identifier.setFlowId("correct");
    identifier.setVersion(1);
    // The parameters round-trip through the handler, and the object read back must equal the one
    // written.
    ReConfigureParameters parameters = new ReConfigureParameters();
    parameters.setFlowletId("split");
    parameters.setInstances(2);
    zkHandler.setReconfigureParams(identifier, parameters);
    ReConfigureParameters parameters1 = zkHandler.getReconfigureParams(identifier);
    Assert.assertTrue(parameters.equals(parameters1));
  }

  @Test
  public void testMissingDefinitionReadsAsNull() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());
    // Flow "nodef" was never written, so both the flow and query definition reads must return null
    // rather than throw.
    Assert.assertNull(zkHandler.getFlowDefinition(new FlowIdentifier("demo", "personalization", "nodef", 1)));
    Assert.assertNull(zkHandler.getQueryDefinition(new FlowIdentifier("demo", "personalization", "nodef", 1)));
  }

  @Test
  public void testAtomicSetChangesOnlyTheCommandNodes() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());
    List<String> paths = new ArrayList<String>();
    // Each instance node holds "instance" and has a child "command" holding "NOP".
    for (String instance : new String[] { "0", "1" }) {
      String path = "/meltalia/apps/demo/personalization/atomic/1/flowlets/A/instances/" + instance;
      Assert.assertTrue(addDataToNode(path, "instance".getBytes()));
      Assert.assertTrue(addDataToNode(path + "/command", "NOP".getBytes()));
      paths.add(path);
    }
    // A single call updates the named child "command" under every listed path.
    Assert.assertTrue(zkHandler.atomicSet(paths, "command", "RUN".getBytes()));
    for (String path : paths) {
      // The parent node's data must stay "instance", while each command child changes from NOP to
      // RUN.
      Assert.assertEquals("instance", new String(zkHandler.get(path)));
      Assert.assertEquals("RUN", new String(zkHandler.get(path + "/command")));
    }
  }

  @Test
  public void testDeleteOfLatestVersion() throws Exception {
    FlowZKHandler zkHandler = new FlowZKHandler(getConfiguration(), getZookeeperClient());
    // Only version 1 exists. Deleting with version -1 must remove the whole flow node "gone", so
    // checkExists finds nothing there.
    Assert.assertTrue(addDataToNode("/meltalia/apps/demo/personalization/gone/1/status", "STOPPED".getBytes()));
    Assert.assertTrue(zkHandler.delete(new FlowIdentifier("demo", "personalization", "gone", -1)));
    Assert.assertNull(getZookeeperClient().checkExists().forPath("/meltalia/apps/demo/personalization/gone"));
  }

  @Test
  public void testAllInstanceStatus() throws Exception {
    createPath("/continuuity/apps/demo/Examples/CountCounts/7/flowlets/");
  }
}
