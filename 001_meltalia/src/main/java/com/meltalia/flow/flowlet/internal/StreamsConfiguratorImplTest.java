/*
 * Checks StreamsConfiguratorImpl. Named tuple streams added to a fresh configurator start with no
 * schema, and the default input and output streams are named "in" and "out". After MaxFlowlet
 * configures the configurator, those default streams carry schemas.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.TupleInputStream;
import com.meltalia.api.flow.flowlet.TupleOutputStream;
import com.meltalia.flow.flowlet.runner.MaxFlowlet;

import org.junit.Assert;
import org.junit.Test;

public class StreamsConfiguratorImplTest {


  @Test
  public void testStreamConfigurator() throws Exception {
    StreamsConfigurator configurator = new StreamsConfiguratorImpl();

    TupleInputStream in1 = configurator.addTupleInputStream("in1");
    TupleOutputStream ou1 = configurator.addTupleOutputStream("ou1");
    // Streams that were just added have a null schema until something sets one.
    Assert.assertNull(in1.getSchema());
    Assert.assertNull(ou1.getSchema());
    Assert.assertEquals(in1.getName(), "in1");
    Assert.assertEquals(ou1.getName(), "ou1");

    // The defaults exist although only in1 and ou1 were added, and they keep the names "in" and
    // "out" instead of taking the added streams' names.
    TupleInputStream din1 = configurator.getDefaultTupleInputStream();
    TupleOutputStream dou1 = configurator.getDefaultTupleOutputStream();
    Assert.assertEquals(din1.getName(), "in");
    Assert.assertEquals(dou1.getName(), "out");
  }

  @Test
  public void testDefaultFlowletConfiguration() throws Exception {
    MaxFlowlet scf = new MaxFlowlet();
    StreamsConfigurator configurator = new StreamsConfiguratorImpl();
    scf.configure(configurator);
    Assert.assertEquals(configurator.getDefaultTupleInputStream().getName(), "in");
    Assert.assertEquals(configurator.getDefaultTupleOutputStream().getName(), "out");

    // Non-null schemas here are what MaxFlowlet.configure is expected to have set on the default
    // streams.
    Assert.assertNotNull(configurator.getDefaultTupleInputStream().getSchema());
    Assert.assertNotNull(configurator.getDefaultTupleOutputStream().getSchema());
  }

  @Test
  public void testFlowletConfiguration() throws Exception {
    MaxFlowlet scf = new MaxFlowlet();
    StreamsConfigurator configurator = new StreamsConfiguratorImpl();

    // This test only requires that configure completes without throwing; no assertions follow.
    scf.configure(configurator);

	}

}
