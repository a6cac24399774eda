// Stand-in for the overlord metrics front-end server (no such host here): on
// overlord.metrics.frontend.server.port (loopback) it reads one query line
// "account<TAB>application<TAB>flow<TAB>metric<TAB>level<TAB>offset seconds" and answers
// MetricsFrontendServiceImpl.getTimeSeries as "ts<TAB>value" lines.
package com.meltalia.metrics2.frontend;

import com.meltalia.metrics2.MetricsServer;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Map;

public class MetricsFrontendServer extends MetricsServer implements MetricsFrontendServerInterface {
  public MetricsFrontendServer() {
    super("overlord.metrics.frontend.server.port");
  }

  @Override
  protected void handle(Socket client) throws Exception {
    String line = new BufferedReader(new InputStreamReader(client.getInputStream(), Charsets.UTF_8)).readLine();
    if (line == null) {
      return;
    }
    String[] q = line.split("\t");
    Writer out = new OutputStreamWriter(client.getOutputStream(), Charsets.UTF_8);
    for (Map.Entry<Long, Double> point : new MetricsFrontendServiceImpl(conf)
           .getTimeSeries(q[0], q[1], q[2], q[3], q[4], Integer.parseInt(q[5])).entrySet()) {
      out.write(point.getKey() + "\t" + point.getValue() + "\n");
    }
    out.flush();
  }
}
