package com.meltalia.flow.common;

import com.meltalia.api.data.BatchCollectionRegistry;
import com.meltalia.api.data.DataFabric;
import com.meltalia.api.data.DataLib;
import com.meltalia.api.data.DataSetRegistry;
import com.meltalia.api.data.OperationContext;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.metadata.MetadataService;
import com.meltalia.metadata.thrift.Account;
import com.meltalia.metadata.thrift.Dataset;
import com.meltalia.metadata.thrift.MetadataServiceException;

import java.lang.reflect.Field;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers data sets for one account, and for one flow or query when an entity id is given. Each
 * registration records metadata, sets the data fabric on the DataLib and hands it to the batch
 * registry.
 */
public class GenericDataSetRegistry implements DataSetRegistry {
  /**
   * Log handler.
   */
  private static final Logger Log
    = LoggerFactory.getLogger(GenericDataSetRegistry.class);

  /**
   * DataFabric used by the flow
   */
  private final DataFabric dataFabric;

  /**
   * Instance of batch collection registry
   */
  private final BatchCollectionRegistry registry;

  /**
   * OperationContext used to talk with metadata service
   */
  private final OperationContext context;

  /**
   * Instance of metadata service.
   */
  private final MetadataService metadataService;

  /**
   * Id of the flow or query the data sets are registered for.
   */
  private final String entityId;

  /**
   * Whether the entity is a query rather than a flow.
   */
  private boolean isQuery = false;

  /**
   * Implements registration of data sets, storage and batches. When a data
   * set object is registered with a RuntimeContext, this registry is
   * reponsible to with performing all necessary actions.
   *
   *
   *
   * @param executor instance of the executor used
   * @param dataFabric instance of the data fabric used
   * @param registry instance of register that will be used
   * @param accountId name of the account
   */
  public GenericDataSetRegistry(final OperationExecutor executor,
                         final DataFabric dataFabric,
                         final BatchCollectionRegistry registry,
                         final String accountId
  ) {
    this.dataFabric = dataFabric;
    this.registry = registry;
    metadataService = new MetadataService(executor);
    this.context = new OperationContext(accountId);
    // With no entity id, registerDataSet records only the data set and never links it to a flow or
    // query.
    this.entityId = null;
  }

  public GenericDataSetRegistry(final OperationExecutor executor,
                         final DataFabric dataFabric,
                         final BatchCollectionRegistry registry,
                         final String entityId,
                         final String accountId,
                         final String applicationId) {
    this.dataFabric = dataFabric;
    this.registry = registry;
    metadataService = new MetadataService(executor);
    this.context = new OperationContext(accountId, applicationId);
    this.entityId = entityId;
  }

  /**
   * Decides whether registerDataSet links data sets to a query or to a flow. Call it before
   * registering, since links already made are not changed.
   */
  public void setEntityIsQuery(boolean isQuery) {
    this.isQuery = isQuery;
  }


  /**
   * @param dataLib instance of the {@link DataLib}
   * @return instance of {@link DataLib} registered.
   */
  public DataLib registerDataSet(final DataLib dataLib) {
    if (dataLib == null) {
      throw new IllegalArgumentException(
        "DataLib object cannot be null"
      );
    }
    // Add this dataset information to metadata
    try {
      Account account = new Account(context.getAccount());
      Dataset dataSet = new Dataset(dataLib.getDataSetId());
      dataSet.setName(dataLib.getDataSetId());
      dataSet.setType(dataLib.getDataSetType());
      // The data set is asserted only when metadata does not already have it, so registering the
      // same data set twice does not duplicate it.
      if (! metadataService.getDataset(account, dataSet).isExists()) {
        metadataService.assertDataset(account, dataSet);
      }
      if (entityId != null) {
        if (! isQuery) {
          metadataService.addDatasetToFlow(context.getAccount(),
            context.getApplication(),
            entityId,
            dataLib.getDataSetId());
        } else {
          metadataService.addDatasetToQuery(context.getAccount(),
            context.getApplication(),
            entityId,
            dataLib.getDataSetId());
        }
      }
    } catch (MetadataServiceException e) {
      // A metadata failure aborts registration before injection, so the DataLib never gets a data
      // fabric.
      Log.warn("Failed to register dataset. Reason : {}", e.getMessage());
      throw new RuntimeException(e);
    } catch (TException e) {
      // A transport failure aborts registration as well.
      Log.warn("Failed to register dataset. Reason : {}", e.getMessage());
      throw new RuntimeException(e);
    }

    // Inject data fabric object to DataLib object.
    try {
      injectFields(dataLib);
    } catch (Exception e) {
      Log.warn("Failed to inject data fabric object into data lib. Reason : {}",
        e.getMessage());
      throw new RuntimeException(e);
    }

    // Register the batch collection, if necessary
    if (registry != null) {
      // A null registry is allowed and skips batch registration.
      registry.register(dataLib);
    }

    // Return
    return dataLib;
  }

  /**
   * Writes the dataFabric field declared on DataLib itself, found by walking up from the direct
   * superclass. The DataLib passed in must therefore be a subclass of DataLib. A DataLib instance
   * itself would reach Object, then null, and fail. Names are compared by canonical name, not
   * class identity.
   */
  private void injectFields(DataLib dataLib) throws Exception{
    // There must be a declaredField that we can set
    Class<?> dataLibClass = dataLib.getClass().getSuperclass();
    while (! dataLibClass.getCanonicalName().equals(DataLib.class.getCanonicalName())) {
      dataLibClass = dataLibClass.getSuperclass();
    }
    // We got the DataLib class. Access the dataFabric field now.
    Field dataFabricField = dataLibClass.getDeclaredField("dataFabric");
    // The field is not public, so reflection needs access turned on before the write.
    dataFabricField.setAccessible(true);
    dataFabricField.set(dataLib, dataFabric);
  }
}
