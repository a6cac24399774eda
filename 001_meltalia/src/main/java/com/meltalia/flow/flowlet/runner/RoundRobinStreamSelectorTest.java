package com.meltalia.flow.flowlet.runner;

import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.meltalia.flow.flowlet.internal.StreamsConfiguratorImpl;
import com.meltalia.flow.flowlet.runner.selector.RoundRobinStreamSelector;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the "Round Robin" algorithm of a stream descriptor
 * selection, used in flowlet runtime
 */
public class RoundRobinStreamSelectorTest {
  /**
   * Built fresh before each test with QTY input streams named "in0" to "in9".
   */
  private StreamsConfigurator configurator;
  private final int QTY = 10;

  @Before
  public void setUp() throws Exception {
    configurator = new StreamsConfiguratorImpl();

    for (int i = 0; i < QTY; i++)
      configurator.addTupleInputStream("in" + i);
  }

  /**
   * Will check that all streams the stream selector returns
   * have similar frequencies
   */
  @Test
  public void testRRStrategy() {
    // 10000 calls over 10 streams should give exactly 1000 selections per stream under strict
    // rotation.
    final int ITERATIONS = 10000;
    Map<String, Long> d = Maps.newHashMap();

    // The cast relies on StreamsConfiguratorImpl also implementing StreamsConfigurationAccessor.
    RoundRobinStreamSelector selector =
      new RoundRobinStreamSelector((StreamsConfigurationAccessor) configurator);

    for (int i = 0; i < ITERATIONS; i++) {
      TupleInputStreamDescriptor descriptor = selector.getNext();

      final String name = descriptor.getName();

      // Counts how often each stream name is returned; a stream never returned gets no entry at
      // all.
      if (d.containsKey(name)) {
        long l = d.get(name);
        l++;
        d.put(name, l);
      } else {
        d.put(name, 1L);
      }
    }

    // The spread of the per-stream counts is measured; equal counts give a standard deviation of
    // 0.
    SummaryStatistics statistics = new SummaryStatistics();

    for (Map.Entry<String, Long> entry : d.entrySet()) {
      statistics.addValue(entry.getValue());
    }

    // dev <= 0.5 means that almost each time we call next() selector
    // returns a new stream descriptor
    Assert.assertTrue(
      String.valueOf(statistics.getStandardDeviation()),
      statistics.getStandardDeviation() <= 0.5
    );
  }
}
