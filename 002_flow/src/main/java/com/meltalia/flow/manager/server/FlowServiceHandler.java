package com.meltalia.flow.manager.server;

import com.meltalia.common.service.Abortable;
import com.meltalia.common.service.Stoppable;
import com.meltalia.flow.manager.stubs.ActiveFlow;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.RunIdentifier;

import java.util.List;

/**
 * This interface is implemented by different handlers of the flow service.
 */
public interface FlowServiceHandler extends Stoppable, Abortable {
  /**
   * Start a flow with the supplied id. The identifier is unique, user-defined identifier
   * that is used for key/value stores.
   *
   * @param identifier for the flow.
   * @return runIdentifier for the started flow.
   */
  RunIdentifier start(final FlowIdentifier identifier)
    throws FlowServiceException;

  /**
   * Stops a flow with the supplied identifier. The identifier has to be unique user-defined
   * identifier that is used for persistent stores..
   *
   * @param identifier of a flow to be stopped.
   * @return runIdentifier of the stopped flow
   */
  RunIdentifier stop(final FlowIdentifier identifier)
    throws FlowServiceException;

  /**
   * Retrieves and returns the status of a flow.
   *
   * @param identifier of a flow whose status has to be retrieved.
   * @return Status of a flow
   */
  FlowStatus status(final FlowIdentifier identifier)
    throws FlowServiceException;

  /**
   * Sets flowlet instances for a running flow.
   *
   * @param identifier of a flow
   * @param flowlet    name of the flowlet
   * @param instances  number of instances
   */
  void setInstances(final FlowIdentifier identifier, final String flowlet, final int instances)
    throws FlowServiceException;

  /**
   * Get all flows running account
   *
   * @param accountId account
   * @return List of all running flows for given account
   */
  List<ActiveFlow> getFlows(final String accountId);

  /**
   * Get flow definition for a flow.
   *
   * @param identifier of a flow.
   * @return serialize string of flow definition.
   */
  String getFlowDefinition(final FlowIdentifier identifier);

  /**
   * Get history of runs for a flow.
   *
   * @param identifier of a flow.
   * @return history of runs for a flow.
   */
  List<FlowRunRecord> getFlowHistory(final FlowIdentifier identifier);

  /**
   * Stops all the flows or queries for the given account.
   *
   * @param accountId account
   * @throws FlowServiceException
   */
  void stopAll(final String accountId) throws FlowServiceException;
}
