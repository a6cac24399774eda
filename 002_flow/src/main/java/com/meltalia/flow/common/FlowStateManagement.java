package com.meltalia.flow.common;

import com.meltalia.common.builder.BuilderException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.db.DBConnectionPoolManager;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.mysql.jdbc.jdbc2.optional.MysqlConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.hsqldb.jdbc.pool.JDBCPooledDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FlowStateManagement supports managing of state of a flow, all flow runs &
 * starts and all flows associated with an account in an operational store.
 * <p>
 * Backend store for this management is MySQL or HSQLDB, selected via
 * a connection URL.
 * </p>
 */
public class FlowStateManagement {
  private static final Logger Log = LoggerFactory.getLogger(FlowStateManagement.class);

  // Identifier
  public static final String NORID = "NORID";

  /**
   * DBType supported by state management.
   */
  private enum DBType {
    HSQLDB,
    MYSQL,
    UNKNOWN
  };

  /**
   * Maintains all the flows valid for an accountId.
   */
  public static class FlowRuns {
    private String accountId;
    private Map<String, FlowRun> runs = Maps.newHashMap();

    public FlowRuns(String accountId) {
      this.accountId = accountId;
    }

    /**
     * @return size of all the flows in this class.
     */
    public int size() {
        return runs.size();
    }

    private void setFlowRuns(Map<String, FlowRun> flowRuns) {
      this.runs = flowRuns;
    }

    /**
     * Builds "application.flow.TYPE", for example "a.f.T". Flows that differ only in type get
     * separate entries.
     */
    private String createKey(FlowIdentifier identifier) {
      return String.format("%s.%s.%s",
                           identifier.getApplicationId(),
                           identifier.getFlowId(),
                           identifier.getType().name()
      );
    }

    /**
     * Returns an instance of FlowRun for the parameter identifier.
     *
     * @param identifier FlowIdentifier to use for FlowRun identification
     * @return a FlowRun if a FlowRun object was associated with identifier; null otherwise.
     */
    public FlowRun getFlowRun(FlowIdentifier identifier) {
      String key = createKey(identifier);
      return runs.get(key);
    }

    /**
     * @return a collection of all the FlowRun objects in this FlowRuns object.
     */
    public Collection<FlowRun> getAll() {
      return runs.values();
    }

    /**
     * Adds or replaces the given FlowRun.
     *
     * @param run FlowRun to use
     */
    public void setFlowRun(FlowRun run) {
      // This key uses the type string as stored, while createKey uses the enum name(). Lookups
      // find this run only when the two spell the same. For example, application "a", flow "f" and
      // type "T" give "a.f.T".
      String key = String.format("%s.%s.%s",
                                 run.getApplicationId(),
                                 run.getFlowId(),
                                 run.getType()
      );
      runs.put(key, run);
    }

    /**
     * Returns the RunIdentifier associated with FlowIdentifier.
     *
     * @param identifier FlowIdentifier to use
     * @return RunIdentifier
     */
    public RunIdentifier getRunIdentifier(FlowIdentifier identifier) {
      String key = createKey(identifier);
      // Throws NullPointerException when no run is stored under the key.
      return new RunIdentifier(runs.get(key).getLastRunId());
    }

    /**
     * A class for building FlowRuns.
     */
    private final static class Builder {
      private String accountId;
      private Map<String, FlowRun> runs = Maps.newHashMap();

      public Builder(String accountId) {
        this.accountId = accountId;
      }

      /**
       * Adds a run to the builder.
       *
       * @param run FlowRun to add.
       * @return an instance of Builder
       */
      public Builder addRun(FlowRun run) {
        // This key has only application and flow, so runs that differ only in type replace each
        // other here.
        String key = String.format("%s.%s", run.getApplicationId(), run.getFlowId());
        runs.put(key, run);
        return this;
      }

      /**
       * Builds an instance of FlowRuns objects.
       *
       * @return an instance of FlowRuns.
       * @throws BuilderException when failed to create an instance.
       */
      public FlowRuns create() throws BuilderException {
        FlowRuns flowRuns = new FlowRuns(accountId);
        // The builder's map is handed over as is, not copied.
        flowRuns.setFlowRuns(runs);
        return flowRuns;
      }
    }
  }

  /**
   * An instance object of FlowRun represents it's current state.
   * User is responsible for using getter to obtain all the information
   * associated with a FlowRun object.
   */
  public static class FlowRun {
    private String applicationId;
    private String flowId;
    private String type;
    private Timestamp startDateTime;
    private Timestamp stopDateTime;
    private int numRuns;
    private FlowState state;
    private String lastRunId;

    FlowRun(String applicationId, String flowId, String type) {
      this.applicationId = applicationId;
      this.flowId = flowId;
      this.type = type;
    }

    public String getApplicationId() {
      return applicationId;
    }

    public String getFlowId() {
      return flowId;
    }

    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    public Timestamp getStartDateTime() {
      return startDateTime;
    }

    void setStartDateTime(Timestamp dateTime) {
      this.startDateTime = dateTime;
    }

    public Timestamp getStopDateTime() {
      return stopDateTime;
    }

    void setStopDateTime(Timestamp dateTime) {
      this.stopDateTime = dateTime;
    }

    public int getNumRuns() {
      return numRuns;
    }

    void setNumRuns(int runs) {
      this.numRuns = runs;
    }

    public FlowState getState() {
      return state;
    }

    void setState(FlowState state) {
      this.state = state;
    }
    String getLastRunId() {
      return lastRunId;
    }

    void setLastRunId(String runId) {
      this.lastRunId = runId;
    }
  }

  /**
   * Cache for flow state.
   */
  private static Cache<String, ImmutablePair<FlowState, String>> stateCache = CacheBuilder.newBuilder()
    .maximumSize(10000).expireAfterAccess(2, TimeUnit.SECONDS).recordStats().build();

  // A cache for all flows.
  private static Cache<String, FlowRuns> runCache = CacheBuilder.newBuilder()
    .maximumSize(10000).expireAfterAccess(2, TimeUnit.SECONDS).recordStats().build();

  // DB pool for state managers.
  private static DBConnectionPoolManager poolManager;

  // Url of the DB for state management.
  private final String connectionUrl;

  // DB type.
  private DBType type;

  /**
   * Load the driver for the DBType.
   * @param connectionUrl JDBC url of the DB
   * @return type of the DB; UNKNOWN if not supported
   * @throws ClassNotFoundException if the driver class can't be loaded
   */
  public static DBType loadDriver(String connectionUrl) throws ClassNotFoundException {
    DBType type = DBType.UNKNOWN;
    if (connectionUrl != null) {
      // Driver chosen by substring. "hsqldb" is checked first, so a URL containing both strings is
      // treated as HSQLDB.
      if (connectionUrl.contains("hsqldb")) {
        Class.forName("org.hsqldb.jdbcDriver");
        type = DBType.HSQLDB;
      } else if (connectionUrl.contains("mysql")) {
        Class.forName("com.mysql.jdbc.Driver");
        type = DBType.MYSQL;
      }
    }
    return type;
  }

  /**
   * Constructor for FlowStateManagement.
   *
   * @param configuration CConfiguration to be used for configuration
   */
  public FlowStateManagement(CConfiguration configuration) throws Exception {
    // Default is an in-memory HSQLDB, whose data lives only as long as the JVM.
    connectionUrl = configuration.get("state.storage.connection.url",
                                      "jdbc:hsqldb:mem:flowmanagement?user=sa");
    type = loadDriver(connectionUrl);

    if(type == DBType.MYSQL) {
      MysqlConnectionPoolDataSource mysqlDataSource = new MysqlConnectionPoolDataSource();
      mysqlDataSource.setUrl(connectionUrl);
      // Pool of 40 connections for either backend.
      poolManager = new DBConnectionPoolManager(mysqlDataSource, 40);
    } else if(type == DBType.HSQLDB) {
      JDBCPooledDataSource jdbcDataSource = new JDBCPooledDataSource();
      jdbcDataSource.setUrl(connectionUrl);
      poolManager = new DBConnectionPoolManager(jdbcDataSource, 40);
    }

    // With an UNKNOWN type, createTables fails its precondition with IllegalArgumentException
    // before this check is reached.
    if(! createTables()) {
      throw new Exception("Failed creating tables required for flow management.");
    }
  }

  /**
   * Internally creates the tables required for flow state management.
   * @return true if tables were created or they exist; false otherwise
   */
  public boolean createTables() {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");

    // Tables are only created here for HSQLDB.
    if(type != DBType.HSQLDB) {
      return true;
    }

    Connection connection = null;
    PreparedStatement stmt = null;
    final String flowTableCreateDDL =
      "CREATE TABLE flows (" +
        "  account_id varchar(64) NOT NULL,\n" +
        "  application_id varchar(64) NOT NULL,\n" +
        "  type varchar(64) NOT NULL,\n" +
        "  flow_id varchar(64) NOT NULL,\n" +
        "  last_started timestamp DEFAULT NULL,\n" +
        "  last_stopped timestamp DEFAULT NULL,\n" +
        "  num_runs int DEFAULT 0,\n" +
        "  last_run_id varchar(64) DEFAULT NULL,\n" +
        "  PRIMARY KEY (account_id, application_id, flow_id, type)\n" +
      ")";


    final String runTableCreateDDL =
      "CREATE TABLE history (\n" +
        "  account_id varchar(64) NOT NULL,\n" +
        "  application_id varchar(64) NOT NULL,\n" +
        "  type  varchar(64) NOT NULL,\n" +
        "  flow_id varchar(64) NOT NULL,\n" +
        "  run_id varchar(64) NOT NULL,\n" +
        "  start_dt timestamp DEFAULT NULL,\n" +
        "  end_dt timestamp DEFAULT NULL,\n" +
        "  state int DEFAULT 0,\n" +
        "  PRIMARY KEY(account_id, application_id, type, flow_id, run_id)\n" +
      ")";

    final String stateTableCreateDDL =
      "CREATE TABLE state (\n" +
        "  run_id varchar(64) NOT NULL,\n" +
        "  state int DEFAULT 0,\n" +
        "  yarn_app_id varchar(64) DEFAULT NULL,\n" +
        "  PRIMARY KEY (run_id)\n" +
      ")";

    try {
      connection = getConnection();
      stmt = connection.prepareStatement(flowTableCreateDDL);
      stmt.execute();
      // Each statement is closed before the variable is reused, so only the last one is left for
      // finally.
      if(stmt != null) stmt.close();

      stmt = connection.prepareStatement(runTableCreateDDL);
      stmt.execute();
      if(stmt != null) stmt.close();

      stmt = connection.prepareStatement(stateTableCreateDDL);
      stmt.execute();
      if(stmt != null) stmt.close();
    } catch (SQLException e) {
      // SQLState 42504 is read as "table already exists" and the method reports success. All three
      // CREATEs share one try block, so that error on the first table skips the later CREATE
      // statements.
      if(e.getSQLState().equalsIgnoreCase("42504")) {
        // here, it means the table was already created.
        return true;
      }
      Log.warn("Failed creating tables. Reason : {}", e.getMessage());
      return false;
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn(e.getMessage());
      }
    }
    return true;
  }

  /**
   * Deletes all records in the state management system.
   *
   * @return true on success; false otherwise.
   */
  public boolean delete() {
    // With no supported store there is nothing to delete, and that counts as success.
    if(type == DBType.UNKNOWN) {
      return true;
    }

    Statement stmt = null;
    Connection connection = null;

    try {
      connection = getConnection();
      stmt = connection.createStatement();
      // Caches are not cleared, so deleted data can still be read back until the entries expire.
      stmt.execute("DELETE FROM history");
      stmt.execute("DELETE FROM flows");
      stmt.execute("DELETE FROM state");
      return true;
    } catch (SQLException e) {
      Log.warn("Failed deleting all data used for state management.");
      return false;
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn(e.getMessage());
      }
    }
  }

  /**
   * Clears state used for managing the state of flows.
   *
   * @return true on success; false otherwise.
   */
  public boolean clear() {
    if(type == DBType.UNKNOWN) {
      return true;
    }

    PreparedStatement stmt = null;
    Connection connection = null;

    try {
      connection = getConnection();
      // Any run left in RUNNING, STOPPING or STARTING is forced to STOPPED. Cached states are not
      // invalidated, so reads may return the old value for up to 2 seconds.
      String sql = "UPDATE state SET state = ? WHERE state = ? OR state = ? OR state = ?";
      stmt = connection.prepareStatement(sql);
      stmt.setInt(1, FlowState.STOPPED.getId());
      stmt.setInt(2, FlowState.RUNNING.getId());
      stmt.setInt(3, FlowState.STOPPING.getId());
      stmt.setInt(4, FlowState.STARTING.getId());
      stmt.executeUpdate();
      return true;
    } catch(SQLException e) {
      Log.warn("Failed clearing all data used for state management.");
      return false;
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn(e.getMessage());
      }
    }
  }

  /**
   * Remove all info associated with flow (represented by {@code FlowIdentifier}.
   *
   * @param identifier FlowIdentifier that identifies FlowRun
   */
  public boolean remove(FlowIdentifier  identifier) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(identifier);
    // removeState must run before removeFlow. Its subquery reads flows.last_run_id, and once the
    // flows row is gone the matching state row can no longer be found. The three deletes use
    // separate connections, so a failure part-way leaves the earlier deletes in place.
    try {
      removeState(identifier);
      removeHistory(identifier);
      removeFlow(identifier);
      // Invalidated only after all three deletes succeed. On SQLException the cached FlowRuns for
      // the account stays until it expires.
      runCache.invalidate(identifier.getAccountId());
    } catch (SQLException e) {
      Log.warn("Failed deleting flow {}", identifier);
      return false;
    }
    return true;
  }

  private void removeFlow(FlowIdentifier identifier) throws SQLException {
    PreparedStatement stmt = null;
    Connection connection = null;

    try {
      connection = getConnection();
      String sql = "DELETE FROM flows WHERE " +
                   "  account_id = ? AND " +
                   "application_id = ? AND " +
                   "flow_id = ? AND " +
                   "type = ?" ;
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      stmt.executeUpdate();
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Failing to close statement. Reason : {}", e.getMessage());
      }
    }
  }

  private void removeHistory(FlowIdentifier identifier) throws SQLException {
    PreparedStatement stmt = null;
    Connection connection = null;

    try {
      connection = getConnection();
      String sql = "DELETE FROM history WHERE " +
                   " account_id = ? AND " +
                   "application_id = ? AND " +
                   "flow_id = ? AND " +
                   "type = ?" ;
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      stmt.executeUpdate();
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Failing to close statement. Reason : {}", e.getMessage());
      }
    }
  }

  private void removeState(FlowIdentifier identifier) throws SQLException {
    PreparedStatement stmt = null;
    Connection connection = null;

    try {
      connection = getConnection();
      String sql = "DELETE FROM state WHERE run_id in ( SELECT last_run_id FROM flows WHERE " +
                   " account_id = ? AND " +
                   "application_id = ? AND " +
                   "flow_id = ? AND " +
                   "type = ?" +
                   ")";
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      stmt.executeUpdate();
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Failing to close statement. Reason : {}", e.getMessage());
      }
    }
  }

  /**
   * Sets state of flow.
   *
   * @param identifier of the flow.
   * @param runId valid id of flow run.
   * @param state of the flow
   * @return true if state was set; false otherwise.
   */
  public boolean setState(FlowIdentifier identifier, RunIdentifier runId, FlowState state) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(runId);
    Preconditions.checkNotNull(state);

    try {
      setStateInDB(runId, state);
      // The DB write happens before invalidation, so a reload after this point sees the new state.
      stateCache.invalidate(runId.getId());
      // Null identifier is not checked up front. It fails here only after the DB write has been
      // made.
      runCache.invalidate(identifier.getAccountId());
      return true;
    } catch (SQLException e) {
      Log.error("Failed to set the state for run id {}. Reason : {}", runId, e.getMessage());
      return false;
    }
  }

  /**
   * Returns the state of the flow represented by last run id.
   *
   * @param runId valid id of flow run.
   * @return state of the flow; UNDEFINED if it could not be fetched.
   */
  public FlowState getState(RunIdentifier runId) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(runId);
    try {
      ImmutablePair<FlowState, String> state = stateCache.get(runId.getId(),
                                               new Callable<ImmutablePair<FlowState, String>>() {
        @Override
        public ImmutablePair<FlowState, String> call() throws Exception {
          return loadState(runId.getId());
        }
      });
      // The loader returns UNDEFINED itself on SQL errors, so ExecutionException comes only from
      // other exceptions thrown while loading.
      return state.getFirst();
    } catch (ExecutionException e) {
      Log.error("Failed fetching state of a flow for run id {}", runId);
      return FlowState.UNDEFINED;
    }
  }

  /**
   * Returns the yarn application id associated with the flow run id.
   * @param runId valid id of flow run.
   * @return yarn application id; null if it could not be fetched.
   */
  public String getYarnAppId(final String runId) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(runId);
    try {
      // Shares stateCache and its loader with getState, so one DB read serves both the state and
      // the yarn id of a run.
      ImmutablePair<FlowState, String> state = stateCache.get(runId, new Callable<ImmutablePair<FlowState, String>>() {
        @Override
        public ImmutablePair<FlowState, String> call() throws Exception {
          return loadState(runId);
        }
      });
      return state.getSecond();
    } catch (ExecutionException e) {
      Log.error("Failed fetching the yarn run id for flow run id {}. Reason : {}", runId, e.getMessage());
    }
    return null;
  }

  /**
   * Returns the FlowRuns object associated with account.
   *
   * @param identifier of the flow
   * @return instance of FlowRuns
   */
  public FlowRuns getFlowRuns(final FlowIdentifier identifier) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(identifier);
    try {
      // Keyed by account, not flow. The returned FlowRuns holds every flow of the account.
      return runCache.get(identifier.getAccountId(),
                                           new Callable<FlowRuns>() {
        @Override
        public FlowRuns call() throws Exception {
          return loadRuns(identifier.getAccountId());
        }
      });
    } catch (ExecutionException e) {
      Log.error("Failed fetching the flow runs for flow {}. Reason : {}", identifier, e.getMessage());
    }
    // Returns null only when loading failed with an exception. An account with no flows gets an
    // empty FlowRuns.
    return null;
  }

  /**
   * Associates yarnAppId with the run identifier.
   *
   * @param runId Run id associated with the flow.
   * @param yarnAppId Yarn application id.
   * @return true if there was successful association; false otherwise.
   */
  public boolean setYarnAppId(String runId, String yarnAppId) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(runId);
    Preconditions.checkNotNull(yarnAppId);
    return setYarnAppIdInDB(runId, yarnAppId);
  }

  /**
   * Record a start of flow associated with the identifier {@code FlowIdentifier}.
   * User is also, responsible for generating a token that would give a unique number
   * to this run.
   *
   * @param identifier Identifier of flow.
   * @param runIdentifier Identifier of run.
   * @return true if the registration was successful; false otherwise.
   */
  public boolean registerFlow(FlowIdentifier identifier, RunIdentifier runIdentifier) {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(identifier);
    Preconditions.checkNotNull(runIdentifier);

    try {
      boolean status = registerFlowInternal(identifier, runIdentifier);
      // registerFlowInternal returns true once its writes are done; a failed write throws and
      // skips the invalidation.
      runCache.invalidate(identifier.getAccountId());
      return status;
    } catch (SQLException e) {
      Log.error("Failed to register start of flow {}. Reason : {}", identifier, e.getMessage());
    }
    return false;
  }

  /**
   * @return current datetime
   */
  public static Timestamp getCurrentDateTime() {
    // Millisecond precision from the system clock. The same value is used for the flows and
    // history writes of one call.
    return new Timestamp(System.currentTimeMillis());
  }

  /**
   * Registers the identifier {@code FlowIdentifier} of flow.
   *
   * @param identifier Identifier of flow
   * @param runIdentifier Identifier representing run id of the flow
   * @return true if the registration was successful; false otherwise.
   */
  private boolean registerFlowInternal(FlowIdentifier identifier, RunIdentifier runIdentifier) throws SQLException {
    Preconditions.checkArgument(type != DBType.UNKNOWN, "Unknown DB type");
    Preconditions.checkNotNull(identifier);
    Preconditions.checkNotNull(runIdentifier);

    Timestamp timestamp = getCurrentDateTime();

    Connection connection = null;
    PreparedStatement stmt = null;
    try {
      connection = getConnection();
      String sql = "INSERT INTO flows (account_id, application_id, flow_id, type, last_run_id, last_started) " +
                   "VALUES (?, ?, ?, ?, ?, ?)";
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      stmt.setString(5, runIdentifier.getId());
      stmt.setTimestamp(6, timestamp);
      stmt.executeUpdate();
      stmt.close();
    } catch (SQLException e) {
      // Insert failed, most likely because the flow is already registered; update it instead.
      try {
        String sql = "UPDATE flows SET last_started = ?, last_run_id = ? " +
                     "WHERE account_id = ? AND application_id = ? AND flow_id = ? AND type = ?";
        stmt = connection.prepareStatement(sql);
        stmt.setTimestamp(1, timestamp);
        stmt.setString(2, runIdentifier.getId());
        stmt.setString(3, identifier.getAccountId());
        stmt.setString(4, identifier.getApplicationId());
        stmt.setString(5, identifier.getFlowId());
        stmt.setString(6, identifier.getType().name());
        stmt.executeUpdate();
        stmt.close();
      } catch (SQLException e1) {
        // Neither write took: the registration fails and no history is written.
        throw e1;
      }
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn(e.getMessage());
      }
    }

    // Runs after the flows write succeeded, on a separate connection.
    updateFlowRunsStart(identifier, runIdentifier, timestamp);
    return true;
  }

  private void updateFlowRunsStart(FlowIdentifier identifier, RunIdentifier runIdentifier, Timestamp timestamp) {
    PreparedStatement stmt = null;
    Connection connection = null;
    try {
      connection = getConnection();
      String sql = "INSERT INTO history (account_id, application_id, flow_id, type, run_id, start_dt) " +
                   "VALUES (?, ?, ?, ?, ?, ?)";
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      stmt.setString(5, runIdentifier.getId());
      stmt.setTimestamp(6, timestamp);
      stmt.executeUpdate();
    } catch (SQLException e) {
      // The INSERT fails when the history row already exists, for example on a duplicate run id.
      // In that case the start is rewritten instead.
      try {
        String sql = "UPDATE history SET run_id = ?, start_dt = ? " +
                     "WHERE account_id = ? AND application_id = ? AND flow_id = ? AND type = ? AND run_id = ?";
        stmt = connection.prepareStatement(sql);
        stmt.setString(1, runIdentifier.getId());
        stmt.setTimestamp(2, timestamp);
        stmt.setString(3, identifier.getAccountId());
        stmt.setString(4, identifier.getApplicationId());
        stmt.setString(5, identifier.getFlowId());
        stmt.setString(6, identifier.getType().name());
        stmt.setString(7, runIdentifier.getId());
        stmt.executeUpdate();
      } catch (SQLException e1) {
        // The original insert error is logged, not the update error.
        Log.trace(e.getMessage());
      }
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Failed to close statement. Reason : {}", e.getMessage());
      }
    }
  }

  /**
   * Returns the complete history of a flow given it's identity.
   *
   * @param identifier of the flow.
   * @return List of records of completed runs.
   */
  public List<FlowRunRecord> getFlowHistory(FlowIdentifier identifier) {
    List<FlowRunRecord> records = Lists.newArrayList();

    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection connection = null;
    try {
      connection = getConnection();
      String sql = "SELECT run_id, start_dt, end_dt, state FROM history WHERE " +
                   "account_id = ? AND application_id = ? AND flow_id = ? AND type = ? " +
                   "ORDER BY start_dt";
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, identifier.getAccountId());
      stmt.setString(2, identifier.getApplicationId());
      stmt.setString(3, identifier.getFlowId());
      stmt.setString(4, identifier.getType().name());
      rs = stmt.executeQuery();
      while(rs.next()) {
        FlowRunRecord flowRunRecord = new FlowRunRecord();
        String runId = rs.getString("run_id");
        // Rows with run id NORID are placeholders and never become records.
        if(runId.equals(NORID)) {
          continue;
        }
        flowRunRecord.setRunId(runId);

        Timestamp start_timestamp = rs.getTimestamp("start_dt");
        // Only completed runs are returned. A run still in progress has no end_dt and is skipped.
        if (start_timestamp == null) continue; // must have a start-date time.
        flowRunRecord.setStartTime(start_timestamp.getTime());

        Timestamp end_timestamp = rs.getTimestamp("end_dt");
        if (end_timestamp == null) continue; // must have a enddate time.
        flowRunRecord.setEndTime(end_timestamp.getTime());

        int state = rs.getInt("state");
        // State ids are mapped back through FlowState.getState, the inverse of the getId values
        // written by registerFlowStop.
        flowRunRecord.setEndStatus(FlowState.getState(state).name());
        records.add(flowRunRecord);
      }
    } catch (SQLException e) {
      Log.warn("There was problem retrieving flow runs. Reason : {}", e.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (rs != null) rs.close();
        if (connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Problem closing statement or result set. Reason : {}", e.getMessage());
      }
    }
    return records;
  }

  /**
   * Register a end of a flow. This event would get recorded in history and would cause a change in state as well.
   *
   * @param identifier of the flow to register stop on.
   * @param runIdentifier of the last run
   * @param state of the flow at the time of stop
   * @return true if stop was registered successfully; false otherwise.
   */
  public boolean registerFlowStop(FlowIdentifier identifier, RunIdentifier runIdentifier, FlowState state) {
    Connection connection = null;
    PreparedStatement stmt = null;
    // The pooled connection's autocommit is restored in finally. Without that, the next user of
    // the connection would inherit manual-commit mode.
    boolean autoCommitState = true;
    try {
      connection = getConnection();
      autoCommitState = connection.getAutoCommit();
      Timestamp timestamp = getCurrentDateTime();

      // The flows and history updates commit together or roll back together.
      connection.setAutoCommit(false);
      // num_runs counts stops, not starts.
      String sql = "UPDATE flows SET last_stopped = ?, num_runs = num_runs + 1 " +
        "WHERE account_id = ? AND application_id = ? AND flow_id = ? AND type = ?";
      stmt = connection.prepareStatement(sql);
      stmt.setTimestamp(1, timestamp);
      stmt.setString(2, identifier.getAccountId());
      stmt.setString(3, identifier.getApplicationId());
      stmt.setString(4, identifier.getFlowId());
      stmt.setString(5, identifier.getType().name());
      stmt.executeUpdate();
      stmt.close();

      String sql1 = "UPDATE history SET end_dt = ?, state = ? WHERE " +
                    "account_id = ? AND application_id = ? AND flow_id = ? AND run_id = ? AND type = ?";
      stmt = connection.prepareStatement(sql1);
      stmt.setTimestamp(1, timestamp);
      stmt.setInt(2, state.getId());
      stmt.setString(3, identifier.getAccountId());
      stmt.setString(4, identifier.getApplicationId());
      stmt.setString(5, identifier.getFlowId());
      stmt.setString(6, runIdentifier.getId());
      stmt.setString(7, identifier.getType().name());
      stmt.executeUpdate();
      stmt.close();

      // setState takes its own connection from the pool, so the state write is not part of this
      // transaction and is not rolled back with it. It also invalidates both caches.
      setState(identifier, runIdentifier, state);
      connection.commit();
    } catch (SQLException e) {
      Log.info("There was a problem register the flow stop. Flow Identifier : {}, Reason : {}",
        identifier, e.getMessage());
      try {
        connection.rollback();
      } catch (SQLException e1) {
        // Logs the original failure message, not the rollback's.
        Log.error("Tx rollback failed. Reason : {}", e.getMessage());
      }
      return false;
    } finally {
      try {
        if(stmt != null) {
          stmt.close();
        }
        if(connection != null) {
          connection.setAutoCommit(autoCommitState);
          connection.close();
        }
      } catch (SQLException e) {
        Log.debug("Resetting autocommit to saved state failed. Reason : {}", e.getMessage());
      }
    }
    return true;
  }

  private boolean setYarnAppIdInDB(String runId, String yarnAppId) {
    PreparedStatement stmt = null;
    Connection connection = null;
    String sql = "UPDATE state set yarn_app_id = ? WHERE run_id = ?";
    try {
      connection = getConnection();
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, yarnAppId);
      stmt.setString(2, runId);
      stmt.executeUpdate();
      // Invalidated only after a successful update. If run_id has no state row yet, nothing
      // changes, and the next read still sees a null yarn id.
      stateCache.invalidate(runId);
      stmt.close();
    } catch(SQLException e) {
      Log.error("Failed to set yarn application id {} to it's flow run id {}. Reason : {}", new Object[] { yarnAppId, runId, e.getMessage() });
      return false;
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        // Unlike the other methods here, a close failure becomes an unchecked exception thrown out
        // of this method.
        throw new RuntimeException(e);
      }
    }
    return true;
  }

  // fetches a connection from the connection pool.
  private synchronized Connection getConnection() throws SQLException {
    // Returns null only while no constructor has created a pool.
    if (poolManager != null) {
      return poolManager.getValidConnection();
    }
    return null;
  }

  private FlowRuns loadRuns(String accountId) {
    FlowRuns runs = new FlowRuns(accountId);

    // it is going to be an initial read in a while and then it would be done on the cache
    // before the cache access time expires
    String sql = "SELECT\n" +
                 "  account_id, \n" +
                 "  application_id,\n" +
                 "  type,\n" +
                 "  flow_id,\n" +
                 "  last_started,\n" +
                 "  last_stopped,\n" +
                 "  num_runs,\n" +
                 "  last_run_id\n" +
                 "FROM\n" +
                 "  flows\n" +
                 "WHERE\n" +
                 "  flows.account_id = ?\n" +
                 "ORDER BY\n" +
                 "  last_stopped;";
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Connection connection = null;
    try {
      connection = getConnection();

      stmt = connection.prepareStatement(sql);
      stmt.setString(1, accountId);
      rs = stmt.executeQuery();
      while(rs.next()) {
        FlowRun run = new FlowRun(rs.getString("application_id"), rs.getString("flow_id"), rs.getString("type"));
        run.setNumRuns(rs.getInt("num_runs"));
        run.setLastRunId(rs.getString("last_run_id"));
        run.setStartDateTime(rs.getTimestamp("last_started"));
        run.setStopDateTime(rs.getTimestamp("last_stopped"));
        // A flow that never ran has no last_run_id. Its FlowRun keeps a null state.
        if(rs.getString("last_run_id") == null) {
          // The lastRunId is not guaranteed to exist
          // as flow might have never ran before.
        } else {
          String runId = rs.getString("last_run_id");
          // Reads through stateCache, so building an account's runs may also fill per-run state
          // entries.
          FlowState state = getState(new RunIdentifier(runId));
          run.setState(state);
        }
        runs.setFlowRun(run);
      }
    } catch (SQLException e) {
      // On query failure, the FlowRuns gathered so far is still returned and cached.
      Log.error("Failed to retrieve all the flows associated with account {}", accountId);
    } finally {
      try {
        if(stmt != null) stmt.close();
        if(rs != null) rs.close();
        if(connection != null) connection.close();
      } catch (SQLException e) {
        // A close failure throws out of the cache loader, which getFlowRuns receives as
        // ExecutionException and turns into null.
        throw new RuntimeException(e);
      }
    }
    return runs;
  }

  private ImmutablePair<FlowState, String> loadState(String runId) {
    PreparedStatement stmt = null;
    Connection connection = null;
    ResultSet rs = null;
    String sql = "SELECT state, yarn_app_id FROM state WHERE run_id = ?";
    try {
      connection = getConnection();
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, runId);
      rs = stmt.executeQuery();
      // If no row matches, the getInt below throws SQLException. That is caught, and the
      // UNDEFINED/null pair at the end is returned.
      rs.next();
      int state = rs.getInt("state");
      String yarnRunId = rs.getString("yarn_app_id");
      return new ImmutablePair<FlowState, String>(FlowState.getState(state), yarnRunId);
    } catch (SQLException e) {
      Log.warn("Failed to retrieve state of flow for run id {}. Reason : {}", runId, e.getMessage());
    } finally {
      try {
        if (stmt != null) stmt.close();
        if (rs != null) rs.close();
        if (connection != null) connection.close();
      } catch (SQLException e) {
        Log.warn("Problem closing statement/recordset/connection. Reason :{}", e.getMessage());
      }
    }
    // The cache loaders return this pair normally, so stateCache keeps it like a real result until
    // it goes 2 seconds without being accessed.
    return new ImmutablePair<FlowState, String>(FlowState.UNDEFINED, null);
  }

  private void setStateInDB(RunIdentifier runId, FlowState state) throws SQLException {
    PreparedStatement stmt = null;
    Connection connection = null;
    try {
      connection = getConnection();
      // Insert first. On a duplicate run_id, or any other insert error, the existing row's state
      // is overwritten.
      String sql = "INSERT INTO state (run_id, state) VALUES (?, ?) ";
      stmt = connection.prepareStatement(sql);
      stmt.setString(1, runId.getId());
      stmt.setInt(2, state.getId());
      stmt.executeUpdate();
    } catch(SQLException e) {
      String sql = "UPDATE state SET state = ? WHERE run_id = ?";
      stmt = connection.prepareStatement(sql);
      stmt.setInt(1, state.getId());
      stmt.setString(2, runId.getId());
      stmt.executeUpdate();
    } finally {
      // Closing happens in the finally block. A close failure propagates as SQLException to
      // setState, which then reports false.
      if (stmt != null) stmt.close();
      if (connection != null) connection.close();
    }
  }
}
