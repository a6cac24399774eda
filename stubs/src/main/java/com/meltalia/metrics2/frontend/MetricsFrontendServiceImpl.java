// Stand-in for the overlord metrics front-end service (no such host here): reads and deletes the
// rows of the metrics table that MetricsCollectionServer fills.
package com.meltalia.metrics2.frontend;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.metrics2.MetricsServer;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;

public class MetricsFrontendServiceImpl {
  private static final List<String> LEVELS = Arrays.asList("ACCOUNT", "APPLICATION", "FLOW");
  private final CConfiguration conf;

  public MetricsFrontendServiceImpl(CConfiguration conf) {
    this.conf = conf;
  }

  /**
   * Deletes every stored metric of the account.
   */
  public void reset(String account) throws SQLException {
    Connection connection = MetricsServer.connect(conf);
    try {
      PreparedStatement delete = connection.prepareStatement("DELETE FROM metrics WHERE grp LIKE ? ESCAPE '\\'");
      delete.setString(1, prefix(account) + "%");
      delete.executeUpdate();
    } finally {
      connection.close();
    }
  }

  /**
   * Values of a metric over the last offset seconds, summed over every flowlet instance of the
   * account (level ACCOUNT), of its application (APPLICATION) or of its flow (FLOW).
   *
   * @return the summed value per report time, in seconds since the epoch, oldest first.
   */
  public SortedMap<Long, Double> getTimeSeries(String account, String application, String flow,
                                               String metric, String level, int offset) throws SQLException {
    int depth = LEVELS.indexOf(level.toUpperCase());
    if (depth < 0) {
      throw new IllegalArgumentException("Unknown level '" + level + "', expecting one of " + LEVELS);
    }
    String scope = prefix(account);
    if (depth > 0) {
      scope += prefix(application);
    }
    if (depth > 1) {
      scope += prefix(flow);
    }
    SortedMap<Long, Double> series = Maps.newTreeMap();
    Connection connection = MetricsServer.connect(conf);
    try {
      PreparedStatement select = connection.prepareStatement(
        "SELECT ts, SUM(val) FROM metrics WHERE name = ? AND grp LIKE ? ESCAPE '\\' AND ts >= ? GROUP BY ts");
      select.setString(1, metric);
      select.setString(2, scope + "%");
      select.setLong(3, System.currentTimeMillis() / 1000 - offset);
      ResultSet rs = select.executeQuery();
      while (rs.next()) {
        series.put(rs.getLong(1), rs.getDouble(2));
      }
    } finally {
      connection.close();
    }
    return series;
  }

  /**
   * A group component followed by the dot that ends it, escaped for LIKE.
   */
  private static String prefix(String name) {
    return name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + ".";
  }
}
