package com.meltalia.flow.runner;

import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FractionalSingleNodeBase;

import java.io.File;

import org.junit.Test;

public class BadFlowsVerificationTest extends FractionalSingleNodeBase {

  /**
   * Builds a FAR for a flow whose name contains bad characters.
   */
  @Test
  public void testDeployFlowWithFlowNameThatHasAllTypesOfBadCharacters()
      throws Exception {
    // Each test builds a FAR from the "BadFlows" sources with the named class as the flow, and
    // only checks that createFAR completes without throwing.
    File resource =
        FARForTest.createFAR("incorrectflowname",
            "BadFlows",
            "BadFlows.BadFlowName",
            new String[] {
              "BadFlows/ConstantAddingIntegerCompute.java",
              "BadFlows/BadFlowName.java",
              "BadFlows/IntegerGeneratingSource.java",
              "BadFlows/SumIntegerSink.java"
            }
        );

    // Deploy arguments are only built, the deployment itself is not run
    String[] deployFarArgs = {
        "--command=deploy",
        "--resource=" + resource.getAbsolutePath()
    };

  }

  /**
   * Builds a FAR for a flow whose meta fields are missing.
   */
  @Test
  public void testDeployFlowWithMetaFieldsMissing() throws Exception {

    // The FAR bundles the shared compute, source and sink next to the flow class under test, so
    // only the flow definition differs from the other cases.
    File fileResources = FARForTest.createFAR("incorrectflowname",
        "BadFlows",
        "BadFlows.BasicMetaMissingFlow",
        new String[] {
          "BadFlows/ConstantAddingIntegerCompute.java",
          "BadFlows/BasicMetaMissingFlow.java",
          "BadFlows/IntegerGeneratingSource.java",
          "BadFlows/SumIntegerSink.java"
        }
    );

    // Deploy arguments are only built, the deployment itself is not run
    String[] deployFarArgs = {
        "--command=deploy",
        "--resource=" + fileResources.getAbsolutePath()
    };
  }

  /**
   * Builds a FAR for a flow with a single flowlet connecting to itself.
   */
  @Test public void testFlowWithSingleFlowletConnectingToItself()
      throws Exception {
    // Only the flow class and a source are packaged, because the flow has no separate compute or
    // sink flowlet.
    File farFile =
        FARForTest.createFAR("singleflowletflow",
            "BadFlows",
            "BadFlows.SingleFlowletFlow",
            new String[] {
              "BadFlows/SingleFlowletFlow.java",
              "BadFlows/IntegerGeneratingSource.java"
            }
        );

    // Single flowlet flow!
    String[] deployFarArgs = {
        "--command=deploy",
        "--resource=" + farFile.getAbsolutePath()
    };
  }
}
