// Stand-in for the data-fabric runtime modules: in-memory and single-node modes bind the in-memory
// executor, distributed mode a client of the one fabric server process (OperationExecutorServer).
package com.meltalia.data.runtime;

import com.meltalia.common.runtime.RuntimeModule;
import com.meltalia.data.operation.executor.InMemoryOperationExecutor;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.remote.RemoteOperationExecutor;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;

/**
 * Binds the OperationExecutor; one executor (one fabric) per injector.
 */
public class DataFabricModules extends RuntimeModule {
  @Override
  public Module getInMemoryModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(OperationExecutor.class).to(InMemoryOperationExecutor.class).in(Singleton.class);
      }
    };
  }

  @Override
  public Module getSingleNodeModules() {
    return getInMemoryModules();
  }

  @Override
  public Module getDistributedModules() {
    return new AbstractModule() {
      @Override
      protected void configure() {
        bind(OperationExecutor.class).to(RemoteOperationExecutor.class).in(Singleton.class);
      }
    };
  }
}
