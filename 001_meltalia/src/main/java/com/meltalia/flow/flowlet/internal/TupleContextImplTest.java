/*
 * Tests lookups and the retry counter of TupleContextImpl. setUp builds four contexts that share
 * one immutable map of two output streams. They differ in the input stream (in1, in2 or null), and
 * impl4 gets null in place of the map. The tests expect each lookup to return what was passed in,
 * or null where null was passed.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleOutputStreamDescriptor;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TupleContextImplTest {

  private TupleContextImpl impl1;
  private TupleContextImpl impl2;
  private TupleContextImpl impl3;
  private TupleContextImpl impl4;
  private Map<String, TupleOutputStreamDescriptor> outStream;

  @Before
  public void setUp() throws Exception {
    outStream = Maps.newHashMap();

    // Both schemas are built and discarded; none of the contexts refers to them.
    new TupleSchemaBuilder().add("A", Integer.class).add("B", Long.class).create();
    new TupleSchemaBuilder().add("A", Integer.class).create();

    TupleInputStreamImpl in1 = new TupleInputStreamImpl("in1");
    TupleInputStreamImpl in2 = new TupleInputStreamImpl("in2");

    TupleOutputStreamImpl ou1 = new TupleOutputStreamImpl("ou1");
    TupleOutputStreamImpl ou2 = new TupleOutputStreamImpl("ou2");

    outStream.put("ou1", ou1);
    outStream.put("ou2", ou2);

    // Copying into an ImmutableMap gives every context the same map, which cannot change after
    // setup.
    ImmutableMap<String, TupleOutputStreamDescriptor> immutableOutStream = ImmutableMap.copyOf(outStream);

    this.impl1 = new TupleContextImpl(in1, immutableOutStream);
    this.impl2 = new TupleContextImpl(in2, immutableOutStream);
    this.impl3 = new TupleContextImpl(null, immutableOutStream);
    // impl4's null map lets the output lookup test expect null instead of an exception.
    impl4 = new TupleContextImpl(in1, null);
  }

  @Test
  public void testGetTupleInputStream() throws Exception {
    Assert.assertNotNull(impl1.getTupleInputStreamDescriptor());
    // impl3 was built with a null input stream, so its descriptor is expected to be null.
    Assert.assertNull(impl3.getTupleInputStreamDescriptor());
  }

  @Test
  public void testGetTupleOutputStream() throws Exception {
    Assert.assertNotNull(impl1.getTupleOutputStreamDescriptor("ou1"));
    Assert.assertNull(impl4.getTupleOutputStreamDescriptor("ou2"));
  }

  @Test
  public void testGetRetryCount() throws Exception {
    // A new context starts at 0. Because @Before rebuilds the contexts for each test, the count
    // set in testSetRetryCount does not carry over into this test.
    Assert.assertEquals(0, impl1.getRetryCount());
  }

  @Test
  public void testSetRetryCount() throws Exception {
    impl1.setRetryCount(1);
    Assert.assertEquals(1, impl1.getRetryCount());
  }
}
