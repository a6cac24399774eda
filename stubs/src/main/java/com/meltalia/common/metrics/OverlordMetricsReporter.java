// Stand-in for the reporter that sends in-process metrics to the overlord metrics collection
// server (no such host here): every period it sends the values of CMetrics to the stand-in
// MetricsCollectionServer on loopback, port overlord.metrics.collection.server.port, as lines
// "ts<TAB>group<TAB>name<TAB>value" (ts in seconds). Nothing is sent while that port is unset.
package com.meltalia.common.metrics;

import com.meltalia.common.conf.CConfiguration;
import com.google.common.base.Charsets;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OverlordMetricsReporter {
  private static final Logger LOG = LoggerFactory.getLogger(OverlordMetricsReporter.class);
  private static ScheduledExecutorService executor;
  private static volatile String port;

  /**
   * Starts reporting every period; later calls only change the port reported to.
   */
  public static synchronized void enable(long period, TimeUnit unit, CConfiguration conf) {
    port = conf.get("overlord.metrics.collection.server.port");
    if (executor != null) {
      return;
    }
    executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "overlord-metrics-reporter");
        thread.setDaemon(true);
        return thread;
      }
    });
    executor.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        report();
      }
    }, period, period, unit);
  }

  /**
   * Drops the in-process metrics whose group contains name.
   */
  public static void clear(String name) {
    Iterator<CMetrics.Metric> it = CMetrics.REGISTRY.values().iterator();
    while (it.hasNext()) {
      String group = it.next().group;
      if (group != null && group.contains(name)) {
        it.remove();
      }
    }
  }

  private static void report() {
    String target = port;
    if (target == null || CMetrics.REGISTRY.isEmpty()) {
      return;
    }
    long ts = System.currentTimeMillis() / 1000;
    try {
      Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(target));
      try {
        Writer out = new OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8);
        for (CMetrics.Metric metric : CMetrics.REGISTRY.values()) {
          for (Map.Entry<String, Double> value : metric.values().entrySet()) {
            out.write(ts + "\t" + metric.group + "\t" + value.getKey() + "\t" + value.getValue() + "\n");
          }
        }
        out.flush();
      } finally {
        socket.close();
      }
    } catch (Exception e) {
      LOG.debug("Unable to report metrics to port {}. Reason : {}", target, e.getMessage());
    }
  }
}
