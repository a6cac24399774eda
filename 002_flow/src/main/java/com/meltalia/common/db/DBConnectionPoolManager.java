package com.meltalia.common.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pool of at most maxConnections connections of a {@link ConnectionPoolDataSource}. Closing a
 * connection taken from the pool returns it to the pool.
 */
public class DBConnectionPoolManager {
  private static final Logger LOG = LoggerFactory.getLogger(DBConnectionPoolManager.class);
  private static final int TIMEOUT_SECONDS = 60;

  private final ConnectionPoolDataSource dataSource;
  private final Semaphore semaphore;
  private final LinkedList<PooledConnection> idle = new LinkedList<PooledConnection>();
  private final Set<PooledConnection> inUse = new HashSet<PooledConnection>();
  /**
   * Closing a handed-out connection fires connectionClosed and returns it to idle; an error event
   * discards it.
   */
  private final ConnectionEventListener listener = new ConnectionEventListener() {
    @Override
    public void connectionClosed(ConnectionEvent event) {
      recycle((PooledConnection) event.getSource());
    }

    @Override
    public void connectionErrorOccurred(ConnectionEvent event) {
      discard((PooledConnection) event.getSource());
    }
  };

  public DBConnectionPoolManager(ConnectionPoolDataSource dataSource, int maxConnections) {
    this.dataSource = dataSource;
    // Fair semaphore: waiting threads get permits in arrival order. Permits, not the idle list,
    // cap the total connections.
    this.semaphore = new Semaphore(maxConnections, true);
  }

  /**
   * Takes a connection that is still valid, waiting while all connections are in use. A permit is
   * held for each connection in use and given back when the connection is recycled or discarded.
   */
  public Connection getValidConnection() throws SQLException {
    // Loops until a valid connection is found; each invalid one is discarded, releasing its
    // permit, before the next try.
    while(true) {
      try {
        if(!semaphore.tryAcquire(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          throw new SQLException("Timeout waiting for a free database connection.");
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new SQLException("Interrupted waiting for a database connection.", e);
      }
      PooledConnection pooled;
      try {
        pooled = take();
      } catch (SQLException e) {
        // No connection is in use yet, so give back the permit taken above.
        semaphore.release();
        throw e;
      }
      try {
        Connection connection = pooled.getConnection();
        if(connection.isValid(TIMEOUT_SECONDS)) {
          return connection;
        }
        discard(pooled);
      } catch (SQLException e) {
        // discard releases the permit, so a failed check does not keep one.
        discard(pooled);
        throw e;
      }
    }
  }

  private synchronized PooledConnection take() throws SQLException {
    PooledConnection pooled = idle.poll();
    if(pooled == null) {
      pooled = dataSource.getPooledConnection();
      pooled.addConnectionEventListener(listener);
    }
    inUse.add(pooled);
    return pooled;
  }

  // Returns a connection closed by its user to the idle list.
  private synchronized void recycle(PooledConnection pooled) {
    // Only connections still in use are recycled, so a repeated close event cannot release an
    // extra permit.
    if(inUse.remove(pooled)) {
      idle.add(pooled);
      semaphore.release();
    }
  }

  // Closes a broken connection.
  private synchronized void discard(PooledConnection pooled) {
    // Removed from inUse first, so any event the connection fires later does nothing.
    if(inUse.remove(pooled)) {
      pooled.removeConnectionEventListener(listener);
      closeQuietly(pooled);
      semaphore.release();
    }
  }

  private static void closeQuietly(PooledConnection pooled) {
    try {
      pooled.close();
    } catch (SQLException e) {
      LOG.warn("Failed to close pooled connection. Reason : {}", e.getMessage());
    }
  }
}
