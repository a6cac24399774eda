// Stand-in for the data-fabric client's DataFabric: every read goes to the OperationExecutor.
package com.meltalia.data;

import com.meltalia.api.data.DataFabric;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.Read;
import com.meltalia.api.data.ReadKey;
import com.meltalia.data.operation.executor.OperationExecutor;

import java.util.Map;

/**
 * DataFabric that executes each operation with the executor under one operation context.
 */
public class DataFabricImpl implements DataFabric {
  private final OperationExecutor executor;
  private final OperationContext context;

  public DataFabricImpl(OperationExecutor executor, OperationContext context) {
    this.executor = executor;
    this.context = context;
  }

  @Override
  public OperationResult<byte[]> read(ReadKey read) throws OperationException {
    return executor.execute(context, read);
  }

  @Override
  public OperationResult<Map<byte[], byte[]>> read(Read read) throws OperationException {
    return executor.execute(context, read);
  }
}
