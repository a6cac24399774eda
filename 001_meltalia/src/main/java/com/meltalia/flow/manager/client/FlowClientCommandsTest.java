/*
 * Drives flow client commands from the command line against a single-node setup and checks their
 * captured standard output. Every call writes into the same buffer, which runClient clears first,
 * so each assertion sees only the latest command's output.
 */
package com.meltalia.flow.manager.client;

import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FlowTestHelper;
import com.meltalia.flow.FractionalSingleNodeBase;
import com.google.common.collect.ObjectArrays;

import java.io.ByteArrayOutputStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * Command-line commands of the flow client that FlowClientTest does not run.
 */
public class FlowClientCommandsTest extends FractionalSingleNodeBase {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * Each call uses the base class configuration.
   */
  private boolean run(String... args) {
    return FlowTestHelper.runClient(getConfiguration(), out, args);
  }

  @Test
  public void testStatusOfDeployedFlow() throws Exception {
    String jar = FARForTest.Simple("FlowClientCommandsTest", "Simple.MyFlow").getAbsolutePath();
    Assert.assertTrue(run("deploy", "--resource", jar));
    Assert.assertTrue(run("status", "--application", "personalization", "--flow", "correct"));
    Assert.assertTrue(out.toString(), out.toString().contains("status:DEPLOYED"));
  }

  @Test
  public void testTimeseriesCountsWhatTheFlowletsProcessed() throws Exception {
    String jar = FARForTest.Simple("FlowClientCommandsTest", "Simple.MyFlow").getAbsolutePath();
    Assert.assertTrue(run("deploy", "--resource", jar));
    String[] flow = {"--application", "personalization", "--flow", "correct"};
    Assert.assertTrue(run(ObjectArrays.concat("start", flow)));
    try {
      String[] query = ObjectArrays.concat(ObjectArrays.concat("timeseries", flow),
        new String[] {"--metric", "processed.count", "--offset", "30", "--level", "FLOW"}, String.class);
      long deadline = System.currentTimeMillis() + 20000;
      // Waits for a line with a tab and then a count that starts with a nonzero digit, such as
      // "\t12.0\n" or "\t1.5E3\n". A "\t0.0\n" does not match. The query is repeated every 500 ms
      // for up to 20 s.
      while (!out.toString().matches("(?s).*\\t[1-9][0-9.E]*\n.*") && System.currentTimeMillis() < deadline) {
        Thread.sleep(500);
        Assert.assertTrue(run(query));
      }
      Assert.assertTrue(out.toString(), out.toString().matches("(?s).*\\t[1-9][0-9.E]*\n.*"));
    } finally {
      // Runs even when an assertion fails, so the flow is not left running.
      run(ObjectArrays.concat("stop", flow));
    }
  }

  @Test
  public void testMissingOptionPrintsUsage() throws Exception {
    // start without --flow must return false and print the usage text.
    Assert.assertFalse(run("start", "--application", "personalization"));
    Assert.assertTrue(out.toString().contains("Usage: FlowClient"));
  }
}
