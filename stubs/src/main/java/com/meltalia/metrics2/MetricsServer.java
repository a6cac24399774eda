// Stand-in for the overlord metrics servers (no such host here): the part the collection and the
// front-end servers share, a loopback TCP server on a configured port and the metrics table at
// overlord.metrics.connection.url (rows ts in seconds, metric group, metric name, value).
package com.meltalia.metrics2;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.Server;
import com.meltalia.common.service.ServerException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetricsServer implements Server {
  private static final Logger LOG = LoggerFactory.getLogger(MetricsServer.class);
  private final String portKey;
  private volatile ServerSocket socket;
  protected CConfiguration conf;

  protected MetricsServer(String portKey) {
    this.portKey = portKey;
  }

  /**
   * Opens the metrics database, creating the table when it is missing.
   */
  public static Connection connect(CConfiguration conf) throws SQLException {
    Connection connection = DriverManager.getConnection(
      conf.get("overlord.metrics.connection.url", "jdbc:hsqldb:mem:metrics"));
    try {
      connection.createStatement().execute(
        "CREATE TABLE metrics (ts BIGINT, grp VARCHAR(1024), name VARCHAR(512), val DOUBLE)");
    } catch (SQLException e) {
      // 42504 (HSQLDB) and 42S01 (MySQL): the table exists.
      if (!"42504".equals(e.getSQLState()) && !"42S01".equals(e.getSQLState())) {
        connection.close();
        throw e;
      }
    }
    return connection;
  }

  /**
   * Serves one connection.
   */
  protected abstract void handle(Socket client) throws Exception;

  @Override
  public void start(String[] args, CConfiguration conf) throws ServerException {
    this.conf = conf;
    String port = conf.get(portKey);
    if (port == null) {
      throw new ServerException(portKey + " is not set.");
    }
    try {
      connect(conf).close();
      socket = new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
    } catch (Exception e) {
      throw new ServerException("Unable to start " + getClass().getSimpleName() + ". Reason : " + e.getMessage(), e);
    }
    LOG.info("Starting {} on port {}", getClass().getSimpleName(), port);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        while (!socket.isClosed()) {
          try {
            Socket client = socket.accept();
            try {
              handle(client);
            } finally {
              client.close();
            }
          } catch (Exception e) {
            if (!socket.isClosed()) {
              LOG.warn("Error serving a connection. Reason : {}", e.getMessage());
            }
          }
        }
      }
    }, getClass().getSimpleName());
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public void stop(boolean now) throws ServerException {
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      throw new ServerException(e.getMessage(), e);
    }
  }
}
