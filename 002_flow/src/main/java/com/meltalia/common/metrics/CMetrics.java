package com.meltalia.common.metrics;

import com.meltalia.api.common.CMetricsIntfc;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

/**
 * In-process counters, meters and histograms of one metric group (for flowlets
 * account.app.flow.runId.flowlet.instance). Values live in a registry shared by the process;
 * {@link OverlordMetricsReporter} sends them on.
 */
public class CMetrics implements CMetricsIntfc {
  /**
   * Every metric of the process, keyed by type, group and name.
   */
  static final ConcurrentMap<String, Metric> REGISTRY = Maps.newConcurrentMap();

  private final MetricType type;
  private final String group;

  public CMetrics(MetricType type, String group) {
    this.type = type;
    this.group = group;
  }

  /**
   * Adds delta to a counter.
   */
  public void counter(String name, long delta) {
    metric(name, Kind.COUNTER).update(delta);
  }

  /**
   * Marks n events on a meter.
   */
  public void meter(String name, long n) {
    metric(name, Kind.METER).update(n);
  }

  public void meter(Class<?> scope, String name, long n) {
    meter(name, n);
  }

  /**
   * Adds a value to a histogram.
   */
  public void histogram(String name, long value) {
    metric(name, Kind.HISTOGRAM).update(value);
  }

  private Metric metric(String name, Kind kind) {
    // Type, group and name joined by tabs, so the same name in two groups or types is two metrics.
    String key = type + "\t" + group + "\t" + name;
    Metric metric = REGISTRY.get(key);
    if (metric == null) {
      // Two threads may both miss; putIfAbsent keeps only the first Metric and both re-read it, so
      // updates never split across two objects.
      REGISTRY.putIfAbsent(key, new Metric(group, name, kind));
      metric = REGISTRY.get(key);
    }
    return metric;
  }

  enum Kind { COUNTER, METER, HISTOGRAM }

  /**
   * State of one metric.
   */
  static final class Metric {
    final String group;
    final String name;
    private final Kind kind;
    private final long created = System.currentTimeMillis();
    private long count;
    private long sum;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;

    Metric(String group, String name, Kind kind) {
      this.group = group;
      this.name = name;
      this.kind = kind;
    }

    synchronized void update(long value) {
      count++;
      sum += value;
      min = Math.min(min, value);
      max = Math.max(max, value);
    }

    /**
     * @return current values by reported name: a counter as its name, a meter as name.count and
     * name.rate (events per second since creation), a histogram as name.count/.mean/.min/.max.
     */
    synchronized Map<String, Double> values() {
      Map<String, Double> values = Maps.newHashMap();
      switch (kind) {
        case COUNTER:
          // A counter reports the sum of its deltas, not how many updates it had.
          values.put(name, (double) sum);
          break;
        case METER:
          values.put(name + ".count", (double) sum);
          // Events per second since creation: 500 events over 2000 ms gives 250.0. At least 1 ms,
          // so never a division by zero.
          values.put(name + ".rate", sum * 1000.0 / Math.max(1, System.currentTimeMillis() - created));
          break;
        default:
          values.put(name + ".count", (double) count);
          // An empty histogram reports only its count, not the starting min and max.
          if (count > 0) {
            values.put(name + ".mean", (double) sum / count);
            values.put(name + ".min", (double) min);
            values.put(name + ".max", (double) max);
          }
      }
      return values;
    }
  }
}
