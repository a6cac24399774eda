/*
 * Implements the Thrift FlowService interface. Each call null-checks the token and identifiers,
 * then passes the remaining arguments to the handler given at construction. The token must be
 * present but is never forwarded to the handler. Handler results and exceptions go back unchanged,
 * except that a null definition becomes an empty string.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.manager.server.FlowServiceHandler;
import com.meltalia.flow.manager.stubs.ActiveFlow;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.FlowService;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.FlowStatus;
import com.meltalia.flow.manager.stubs.RunIdentifier;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.thrift.TException;

/**
 * Thrift face of the flow service: checks the arguments and hands each call to a {@link FlowServiceHandler}.
 */
public final class FlowServiceImpl implements FlowService.Iface {
  /**
   * Set once in the constructor; every service call delegates to it.
   */
  private FlowServiceHandler handler;

  public FlowServiceImpl(FlowServiceHandler handler) {
    // A null handler fails at construction with NullPointerException rather than on the first
    // call.
    Preconditions.checkNotNull(handler);
    this.handler = handler;
  }

  @Override
  public RunIdentifier start(DelegationToken token, FlowIdentifier identifier)
    throws FlowServiceException, TException {
    // A null argument throws NullPointerException here, before the handler is reached; every
    // method opens with the same checks.
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    return handler.start(identifier);
  }

  @Override
  public RunIdentifier stop(DelegationToken token, FlowIdentifier identifier)
    throws FlowServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    return handler.stop(identifier);
  }

  @Override
  public FlowStatus status(DelegationToken token, FlowIdentifier identifier)
    throws FlowServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    return handler.status(identifier);
  }

  @Override
  public void setInstances(DelegationToken token, FlowIdentifier identifier, String flowletId, int instances)
    throws FlowServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    // instances is a primitive int passed on without a range check, so zero or negative counts
    // reach the handler as given.
    Preconditions.checkNotNull(flowletId);
    handler.setInstances(identifier, flowletId, instances);
  }

  @Override
  public List<ActiveFlow> getFlows(DelegationToken token, String accountId) throws TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(accountId);
    return handler.getFlows(accountId);
  }

  /**
   * @return the definition as JSON, or an empty string when there is none (thrift cannot return null).
   */
  @Override
  public String getFlowDefinition(DelegationToken token, FlowIdentifier identifier) throws TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    String definition = handler.getFlowDefinition(identifier);
    return definition == null ? "" : definition;
  }

  @Override
  public List<FlowRunRecord> getFlowHistory(DelegationToken token, FlowIdentifier identifier) throws TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    return handler.getFlowHistory(identifier);
  }

  @Override
  public void stopAll(DelegationToken token, String accountId) throws FlowServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(accountId);
    handler.stopAll(accountId);
  }
}
