/*
 * Builds a flow archive from four source files in the GoodFlows set, naming
 * GoodFlows.FlowWithSingleFlowlet as the flow. The test then builds a deploy command and a
 * resource path from the archive's absolute path. The test passes as long as building the archive
 * throws nothing.
 */
package com.meltalia.flow.runner;

import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FractionalSingleNodeBase;

import java.io.File;

import org.junit.Test;

/**
 * Tests verification of Valid Flows.
 */
public class GoodFlowsVerificationTest extends FractionalSingleNodeBase {

  @Test
  public void testFlowWithOneFlowlet() throws Exception {
    File jar = FARForTest.createFAR("flowwithoneflowlet",
                                    "GoodFlows",
                                    "GoodFlows.FlowWithSingleFlowlet",
                                    new String[]{
                                      "GoodFlows/ConstantAddingCompute.java",
                                      "GoodFlows/FlowWithSingleFlowlet.java",
                                      "GoodFlows/NumberGeneratingSource.java",
                                      "GoodFlows/SumIntegerSink.java"
                                    });
    String[] args = {
      "--command=deploy",
      "--resource=" + jar.getAbsolutePath()
    };
  }
}
