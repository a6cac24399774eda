package com.meltalia.flow.runner.internal;

import com.meltalia.api.flow.MasterRunnerException;
import com.meltalia.api.query.QueryProvider;
import com.meltalia.common.classloader.JarClassLoader;
import com.meltalia.common.classloader.JarResourceException;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.InMemoryQueryRunner;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.runner.AbstractMasterRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class essential functions like configure,start,stop,monitor for an in memory
 * query.
 */
public class InMemoryQueryMasterRunner extends AbstractMasterRunner {

  /**
   * Reference to executor service.
   */
  private final ExecutorService executorService;

  /**
   * Instance of operation executor.
   */
  private final OperationExecutor operationExecutor;

  /**
   * Query definition.
   */
  private QueryDefinition definition;

  /**
   * Instance of {@link com.meltalia.flow.flowlet.runner.InMemoryQueryRunner}
   */
  private InMemoryQueryRunner queryRunner;

  /**
   * Instance of {@link com.meltalia.common.classloader.JarClassLoader}
   */
  private JarClassLoader loader;

  /**
   * Constructor to initialize the Operation Executor, Identifier and the configuration
   * object for runner to start.
   *
   * @param identifier  Identifer of the flow.
   * @param conf        Instance of configuration object.
   */
  public InMemoryQueryMasterRunner(FlowIdentifier identifier, CConfiguration conf,
                                   OperationExecutor operationExecutor) {
    super(identifier,conf);
    this.operationExecutor = operationExecutor;
    // A cached pool creates threads on demand and reuses idle ones, so the query runner can take
    // as many threads as it asks for.
    this.executorService = Executors.newCachedThreadPool();
  }

  /**
   * Reconfiguration is not supported by the in memory query runner.
   *
   * @throws MasterRunnerException always.
   */
  @Override
  protected void doReconfigure() throws MasterRunnerException {
    LOG.info("In memory query runner does not allow reconfiguration of flow.");
    throw new MasterRunnerException("In memory query runner does not allow reconfiguration of flow.");
  }

  /**
   * Loads the resources and other configuration objects for the flow.
   *
   * @throws MasterRunnerException
   * {@inheritDoc}
   */
  @Override
  protected void doConfigure() throws MasterRunnerException {
    // Resource info is needed for the jar path; without it nothing can be loaded, so configuration
    // stops here.
    ResourceRegInfo info = getResourceInfo();
    if(info == null) {
      String msg = String.format("Unable to retrieve query resource info for flow %s and " +
                                 "version %d.", getFlowName(), getVersion());
      LOG.warn(msg);
      throw new MasterRunnerException(msg);
    }

    // The definition is kept in a field because it names the provider class and the service name
    // used below.
    definition = getQueryDefinition();
    if(definition == null) {
      String msg = String.format("Unable to retrieve query definition for flow %s and " +
                                   "version %d.", getFlowName(), getVersion());
      LOG.warn(msg);
      throw new MasterRunnerException(msg);
    }

    // Only the path part of the URI is used, so any scheme or authority is dropped before opening
    // the jar.
    String jarPath = info.getJarPath().toUri().getPath();
    LOG.info("Loading query resources from  jar {}", jarPath);
    try {
      // The loader is kept so the provider class and anything it references come from this jar.
      loader = new JarClassLoader(jarPath);
    } catch (JarResourceException e) {
      LOG.warn(String.format("Failed to load jar %s for starting flow %s, " +
        "version %d", jarPath, getFlowName(), getVersion()));
      throw new MasterRunnerException(String.format("Failed to load jar %s for " +
        "starting flow %s, version %d", jarPath, getFlowName(), getVersion()));
    }

    try {
      // The provider class is loaded by name from the jar. newInstance needs an accessible no-arg
      // constructor; otherwise it throws one of the exceptions caught below.
      Class<? extends QueryProvider> klass = loader.loadClass(definition.getQueryProvider());
      QueryProvider instance = klass.newInstance();
      // The service name is passed as both of the first two arguments.
      FlowletExecutionContext context = new FlowletExecutionContext(definition.getServiceName(),
                                                             definition.getServiceName(), false);
      context.setConfiguration(getConfiguration());
      conf.setBoolean("execution.mode.singlenode", true);
      context.setFlowIdentifier(getFlowIdentifier());
      context.setOperationExecutor(operationExecutor);
      this.queryRunner = new InMemoryQueryRunner(instance, context);
    } catch (ClassNotFoundException e) {
      LOG.error("Class not found exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    } catch (InstantiationException e) {
      LOG.error("Instantiation exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    } catch (IllegalAccessException e) {
      LOG.error("Illegal access exception. Reason : {}", e.getMessage());
      throw new MasterRunnerException(e);
    }
  }

  /**
   * Starts the query runner; on failure the status is set to failed and the runner is stopped.
   *
   * @throws MasterRunnerException  thrown if there are issues starting the query.
   * {@inheritDoc}
   */
  @Override
  protected void doStart() throws MasterRunnerException {
    // This needs a successful doConfigure first; otherwise queryRunner is null. A failed start
    // throws nothing: it marks the flow FAILED and then stops it.
    if(! queryRunner.start(executorService)) {
      setStatus(FlowState.FAILED);
      stop();
    } else {
      setStatus(FlowState.RUNNING);
    }
  }

  /**
   * Stops the query runner.
   *
   * @throws MasterRunnerException thrown if there are issues stopping the query.
   * {@inheritDoc}
   */
  @Override
  protected void doStop() throws MasterRunnerException {
    // This also relies on doConfigure having created queryRunner.
    queryRunner.stop("Normal shutdown");
  }

  /**
   * Implementation of this method is a no-op.
   *
   * @throws MasterRunnerException thrown if there are issues during monitoring
   * {@inheritDoc}
   */
  @Override
  protected void doMonitor() throws MasterRunnerException {
  }

}
