// Stand-in for the overlord metrics collection server (no such host here): takes the lines
// OverlordMetricsReporter sends to overlord.metrics.collection.server.port on loopback
// ("ts<TAB>group<TAB>name<TAB>value") and stores them in the metrics table.
package com.meltalia.metrics2.collector;

import com.meltalia.metrics2.MetricsServer;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class MetricsCollectionServer extends MetricsServer implements MetricsCollectionServerInterface {
  public MetricsCollectionServer() {
    super("overlord.metrics.collection.server.port");
  }

  @Override
  protected void handle(Socket client) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), Charsets.UTF_8));
    Connection connection = connect(conf);
    try {
      PreparedStatement insert = connection.prepareStatement("INSERT INTO metrics (ts, grp, name, val) VALUES (?, ?, ?, ?)");
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split("\t");
        insert.setLong(1, Long.parseLong(fields[0]));
        insert.setString(2, fields[1]);
        insert.setString(3, fields[2]);
        insert.setDouble(4, Double.parseDouble(fields[3]));
        insert.addBatch();
      }
      insert.executeBatch();
    } finally {
      connection.close();
    }
  }
}
