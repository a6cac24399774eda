package com.meltalia.flow.common;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.RunIdentifier;

import java.util.Collection;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests run against one shared in-memory store created once per class, so rows written by one test
 * stay visible to later tests in the same run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowStateManagementTest {

  private static FlowStateManagement fsm;

  @BeforeClass
  public static void initFSM() throws Exception {
    // init with HsqlDB
    CConfiguration configuration = new CConfiguration();
    // The mem: URL keeps the database inside this JVM, so nothing persists between test runs and
    // no server has to be started.
    configuration.set("state.storage.connection.url", "jdbc:hsqldb:mem:flowmanagement?user=sa");
    fsm = new FlowStateManagement(configuration);
    // Tables must exist before clear() and every other call; a false result here fails the whole
    // class before any test runs.
    Assert.assertTrue(fsm.createTables());

    // clear mock data.
    fsm.clear();

  }

  @Test
  public void testStateSetGet() throws Exception {

  // The version is given as -1 in this test.
  FlowIdentifier identifier = new FlowIdentifier("demo", "A", "B", -1);
  RunIdentifier rid = new RunIdentifier("ABCD");
    // Set any state
    Assert.assertTrue(fsm.setState(identifier, rid, FlowState.UNDEFINED));

    // Get it back and make sure its the same
    Assert.assertTrue(fsm.getState(rid) == FlowState.UNDEFINED);

    // Change state and validate.
    Assert.assertTrue(fsm.setState(identifier, rid, FlowState.STARTING));
    Assert.assertTrue(fsm.getState(rid) == FlowState.STARTING);

    // validate string too.
    Assert.assertEquals(fsm.getState(rid).getState(), "STARTING");
  }

  @Test
  public void testYarnAppIdGetSet() throws Exception {
    // test setting and retrieving yarn app ids.
    Assert.assertTrue(fsm.setYarnAppId("ABCD", "XYZ"));
    Assert.assertEquals(fsm.getYarnAppId("ABCD"), "XYZ");

    // call get again.
    Assert.assertEquals(fsm.getYarnAppId("ABCD"), "XYZ");

    // try updating existing record.
    Assert.assertTrue(fsm.setYarnAppId("ABCD", "PQRS"));
    Assert.assertEquals(fsm.getYarnAppId("ABCD"), "PQRS");

    // call get again.
    Assert.assertEquals(fsm.getYarnAppId("ABCD"), "PQRS");
  }

  @Test
  public void testFlowRunsGetSet() throws Exception {
    // Flow#1
    FlowIdentifier identifier = new FlowIdentifier("demo", "facebook", "ReadFBFlow", -1);
    Assert.assertTrue(fsm.registerFlow(identifier, new RunIdentifier("ABCDEF")));
    // Runs are looked up by the flow identifier, not by the run id, so registering a second run id
    // of the same flow is still covered by this lookup.
    FlowStateManagement.FlowRuns runs = fsm.getFlowRuns(identifier);
    Assert.assertTrue(runs != null && runs.size() > 0);
    // The first registration records the start too.
    Assert.assertNotNull(runs.getFlowRun(identifier).getStartDateTime());

    // Flow#1
    Assert.assertTrue(fsm.registerFlow(identifier, new RunIdentifier("PQRST")));
    runs = fsm.getFlowRuns(identifier);
    Assert.assertTrue(runs != null && runs.size() > 0);

    // Flow#2
    identifier.setFlowId("WriteFBFlow");
    Assert.assertTrue(fsm.registerFlow(identifier, new RunIdentifier("WXYZ")));
    runs = fsm.getFlowRuns(identifier);
    // These checks use "greater than" rather than exact counts, because rows left by other tests
    // in the shared store can add to the totals.
    Assert.assertTrue(runs != null && runs.size() > 1);

    // Flow#3
    identifier.setApplicationId("twitter");
    identifier.setFlowId("TwitterReaderFlow");
    Assert.assertTrue(fsm.registerFlow(identifier, new RunIdentifier("ABCD23232DEF")));
    runs = fsm.getFlowRuns(identifier);
    Assert.assertTrue(runs != null && runs.size() > 2);
  }

  @Test
  public void testFlowRunsStartStop() throws Exception {
    FlowIdentifier identifier = new FlowIdentifier("demo", "facebook", "WriteFBFlow", -1);
    // This run id is also registered in testFlowRunsGetSet, against a different flow; both tests
    // use the same shared store.
    RunIdentifier rid = new RunIdentifier("ABCDEF");

    // starting flow.
    Assert.assertTrue(fsm.registerFlow(identifier, rid));

    // runs should be valid.
    FlowStateManagement.FlowRuns runs = fsm.getFlowRuns(identifier);
    Assert.assertTrue(runs != null && runs.size() > 0);

    // ending flow
    Assert.assertTrue(fsm.registerFlowStop(identifier, rid, FlowState.STOPPED));
    runs = fsm.getFlowRuns(identifier);
    Assert.assertTrue(runs != null);
  }

  @Test
  public void testDeploymentAndRunScript() throws Exception {
    // test deployment.
    FlowIdentifier identifier = new FlowIdentifier("demo", "exampleco", "SampleAppA", 1);
    RunIdentifier rid = new RunIdentifier("ACDEF123456ACDEF");

    // starting deployment.
    Assert.assertTrue(fsm.registerFlow(identifier, rid));
    Assert.assertTrue(fsm.getState(rid) == FlowState.UNDEFINED);

    // again issuing the deployment.
    Assert.assertTrue(fsm.registerFlow(identifier, rid));
    Assert.assertTrue(fsm.getState(rid) == FlowState.UNDEFINED);

    // ending the deployment.
    Assert.assertTrue(fsm.setState(identifier, rid, FlowState.DEPLOYED));
    Assert.assertTrue(fsm.getState(rid) == FlowState.DEPLOYED);


    // Get details.
    FlowStateManagement.FlowRuns runs = fsm.getFlowRuns(identifier);
    FlowStateManagement.FlowRun run = runs.getFlowRun(identifier);
    Assert.assertTrue(run.getLastRunId().equals(rid.getId()));
    // A deploy registration alone leaves the run count at 0; the count is checked again after the
    // first stop below.
    Assert.assertTrue(run.getNumRuns() == 0);
    Assert.assertTrue(run.getStartDateTime() != null);
    Assert.assertTrue(run.getStopDateTime() == null);
    Assert.assertTrue(run.getState() == FlowState.DEPLOYED);


    // Get runs on particular flow;
    Collection<FlowStateManagement.FlowRun> r = runs.getAll();
    Assert.assertNotNull(r);
    Assert.assertTrue (r.size() > 0);


    // issuing start. (using setState)
    Assert.assertTrue(fsm.setState(identifier, rid, FlowState.RUNNING));
    Assert.assertTrue(fsm.getState(rid) == FlowState.RUNNING);

    // get details of run.
    run = fsm.getFlowRuns(identifier).getFlowRun(identifier);
    Assert.assertTrue(run.getLastRunId().equals(rid.getId()));
    Assert.assertTrue(run.getStartDateTime() != null);
    Assert.assertTrue(run.getState() == FlowState.RUNNING);


    // ending the run.
    Assert.assertTrue(fsm.registerFlowStop(identifier, rid, FlowState.STOPPED));

    // using setState to write history.
    Assert.assertTrue(fsm.setState(identifier, rid, FlowState.STOPPED));
    Assert.assertTrue(fsm.getState(rid) == FlowState.STOPPED);

    // get run history.
    List<FlowRunRecord> history = fsm.getFlowHistory(identifier);
    Assert.assertNotNull(history);
    Assert.assertTrue(history.size() > 0);

    // Runs Overview. Also ensure that num-runs get's incremented.
    run = fsm.getFlowRuns(identifier).getFlowRun(identifier);
    Assert.assertTrue(run.getLastRunId().equals(rid.getId()));
    // After one completed start and stop, the count is 1 and the stop time is now set.
    Assert.assertTrue(run.getNumRuns() == 1);
    Assert.assertTrue(run.getStartDateTime() != null);
    Assert.assertTrue(run.getStopDateTime() != null);
    Assert.assertTrue(run.getState() == FlowState.STOPPED);



    // Run the flow a number of times to check if the run count is correct.
    for(int i = 0; i < 10; ++i) {
      Assert.assertTrue(fsm.registerFlow(identifier, rid));
      Assert.assertTrue(fsm.registerFlowStop(identifier, rid, FlowState.STOPPED));
    }

    // Check if run counts are as expected. currently should be 11.
    run = fsm.getFlowRuns(identifier).getFlowRun(identifier);
    Assert.assertTrue(run.getNumRuns() == 11);


    // test removing a flow.
    Assert.assertTrue(fsm.remove(identifier));

    // FlowRuns should return null as we deleted it.
    run = fsm.getFlowRuns(identifier).getFlowRun(identifier);
    Assert.assertNull(run);
  }
}
