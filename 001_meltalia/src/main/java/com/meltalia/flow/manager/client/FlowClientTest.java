package com.meltalia.flow.manager.client;

import com.meltalia.flow.FractionalSingleNodeBase;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.manager.stubs.ActiveFlow;
import com.meltalia.flow.manager.stubs.FlowRunRecord;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests Flow client and, in the same time, Flow server.
 */
public class FlowClientTest extends FractionalSingleNodeBase {

  /**
   * Test Promotion API of the flow client.
   * @throws Exception
   */
  @Test
  public void testPromote() throws Exception {
    // Reuses the deploy test so that a flow exists before it is promoted.
    deployThroughClient();
    String[] args = {"promote", "--application", "personalization", "--flow", "correct"};
    Assert.assertTrue(getClient().doMain(args));
  }

  /**
   * Test deploying via the flow client.
   * @throws Exception
   */
  @Test
  public void deployThroughClient() throws Exception {
    // Needs "/SampleFlow.jar" on the test classpath; if it is missing the file is null and
    // getAbsolutePath throws.
    File farFile = FileUtils.toFile(getClass().getResource("/SampleFlow.jar"));
    String[] args = {"deploy", "--resource", farFile.getAbsolutePath()};
    Assert.assertTrue(getClient().doMain(args));
  }

  /**
   * Test end to end scenario exposed through the APIs of the flow client.
   * @throws Exception
   */
  @Test
  public void end2endThroughClientAPI() throws Exception {
    FlowClient client = getClient();
    // The checks below assume the deployed jar holds app "personalization" with flow "correct"
    // under account "demo".
    deployThroughClient();
    List<ActiveFlow> flows =
      client.getFlows("demo");
    Assert.assertTrue(flows.size() > 0);
    // Only the first listed flow is checked, so the order of getFlows matters when several flows
    // exist.
    Assert.assertTrue(flows.get(0).getCurrentState().equals(FlowState.DEPLOYED.name()));

    // Retrieve flow definition
    String flowdef = client.getFlowDefinition("demo", "personalization",
      "correct", -1);
    Assert.assertNotNull(flowdef);

    // Start 
    String[] args = {"start", "--application", "personalization", "--flow", "correct"};
    // Commands go through separate client instances, each built from the same configuration.
    FlowClient thatClient = new FlowClient(getConfiguration());
    thatClient.doMain(args);
    // Starting happens asynchronously; the fixed 5 second wait gives the flow time to reach
    // RUNNING.
    Thread.sleep(5000);

    // Check if flow is running.
    flows = client.getFlows("demo");
    Assert.assertTrue(flows.size() > 0);
    Assert.assertTrue(flows.get(0).getCurrentState().equals("RUNNING"));

    // Timeseries data.
    String[] argsTimeseries = {"timeseries", "--application", "personalization",
      "--flow", "correct", "--metric", "processed.count", "--offset", "30", "--level", "FLOW"};
    thatClient = new FlowClient(getConfiguration());
    thatClient.doMain(argsTimeseries);

    //Send stop command.
    String[] argsStop = {"stop", "--application", "personalization", "--flow", "correct"};
    thatClient = new FlowClient(getConfiguration());
    thatClient.doMain(argsStop);
    Thread.sleep(5000);

    // Check if flow is stopped.
    flows = client.getFlows("demo");
    Assert.assertTrue(flows.size() > 0);
    // Stopping may still be in progress after the wait, so STOPPING is accepted as well as
    // STOPPED.
    Assert.assertTrue(flows.get(0).getCurrentState().equals(FlowState.STOPPED.name()) ||
      flows.get(0).getCurrentState().equals(FlowState.STOPPING.name()));
  }
  
  /**
   * Tests end-to-end multiple times.
   * 
   * @throws Exception
   */
  @Test
  public void end2endMultipleTimes() throws Exception {
    // Runs the whole deploy, start and stop cycle three times so the run history has entries.
    for(int i = 0; i < 3; ++i) {
      end2endThroughClientAPI();
    }
    
    List<FlowRunRecord> history = getClient().getHistory("demo", "personalization", 
      "correct", -1);
    Assert.assertTrue(history.size() > 0);
  }

  @Test
  public void testHelpMessage() throws Exception {
    String [] args = {"--help"};
    FlowClient flowClient = new FlowClient(getConfiguration());
    Assert.assertTrue(flowClient.doMain(args));
    // Both "--help" and an empty argument list are expected to make doMain return true.
    Assert.assertTrue(flowClient.doMain(new String[] {}));
  }
}
