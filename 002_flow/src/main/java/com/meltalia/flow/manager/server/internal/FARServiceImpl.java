package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.FARService;
import com.meltalia.flow.manager.stubs.FARServiceException;
import com.meltalia.flow.manager.stubs.FARStatus;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import org.apache.thrift.TException;

/**
 * Thrift-facing adapter. Every call requires non-null arguments and delegates to
 * FARServiceHandler. The token is checked for null and is not otherwise used here.
 */
public final class FARServiceImpl implements FARService.Iface {
  private FARServiceHandler handler;

  public FARServiceImpl(FARServiceHandler handler) {
    Preconditions.checkNotNull(handler);
    this.handler = handler;
  }

  /**
   * For the supplied {@link DelegationToken},  initializes the storage and prepares for recieving
   * data.
   *
   * @param token  for autheticating the call.
   * @param info Information about the resource.
   * @return Instance of {@link ResourceIdentifier} which needs to be used in subsequent chunk
   *         upload and deploy requests.
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public ResourceIdentifier init(DelegationToken token, ResourceInfo info)
    throws FARServiceException, TException {
    // Null arguments raise NullPointerException before the handler is reached.
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(info);

    // The returned identifier keys every later chunk, deploy and status call for this resource.
    return handler.registerResource(info);
  }

  /**
   * Uploads a chunk for resource
   *
   * @param token for autheticating the call.
   * @param resource instance of {@link ResourceIdentifier} return by {@link #init}
   * @param chunk Partial jar file for the resource
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public void chunk(DelegationToken token, ResourceIdentifier resource,
                    ByteBuffer chunk)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(resource);
    Preconditions.checkNotNull(chunk);

    // Each chunk is handed to the handler as received. This method does no ordering or size
    // checks.
    handler.acceptChunk(resource, chunk);
  }

  /**
   * Hints to the {@link FARService} that a given resource is ready to be deployed. The status
   * can be checked using the resource returned by {@link #init}.
   *
   * @param token for autheticating the call.
   * @param resource instance of {@link ResourceIdentifier} return by {@link #init}
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public void deploy(DelegationToken token, ResourceIdentifier resource)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(resource);

    // Returns once the handler accepts the request. The outcome has to be polled through status.
    handler.deploy(resource);
  }

  /**
   * Requests for a status update on the job.
   *
   * @param token for autheticating the call.
   * @param resource instance of {@link ResourceIdentifier} return by {@link #init}
   * @return An instance of {@link FARStatus}.
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public FARStatus status(DelegationToken token, ResourceIdentifier resource)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(resource);

    ResourceStatus status = handler.getResourceStatus(resource);
    // The third field of FARStatus is always null here.
    return new FARStatus(status.getCode(), status.getMessage(), null);
  }

  /**
   * Promotes a version from development to production.
   *
   * @param token for autheticating the call.
   * @param identifier application identifier.
   * @return true if successful else false.
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public boolean promote(DelegationToken token, FlowIdentifier identifier)
    throws FARServiceException, TException {
      Preconditions.checkNotNull(token);
      Preconditions.checkNotNull(identifier);
    // The handler's result is returned directly, so false means the promotion did not happen.
    return handler.promote(identifier);
  }

  /**
   * Removes a flow associated to an version / application / account.
   *
   * @param token for autheticating the call.
   * @param identifier instance of {@link FlowIdentifier}
   * @throws FARServiceException if the flow could not be deleted.
   * @throws TException
   */
  @Override
  public void remove(DelegationToken token, FlowIdentifier identifier)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(identifier);
    // A false result from the handler becomes an exception naming the identifier.
    if(!handler.deleteFlow(identifier)) {
      throw new FARServiceException("Unable to delete a flow " + identifier);
    }
  }

  /**
   * Removes all flows associated with an account.
   *
   * @param token for autheticating the call.
   * @param accountId account id
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public void removeAll(DelegationToken token, String accountId)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(accountId);
    // Delegates with no result check. Any failure must come from the handler as an exception.
    handler.deleteAll(accountId);
  }

  /**
   * Resets an account.
   *
   * @param token for autheticating the call.
   * @param accountId account id
   * @throws FARServiceException
   * @throws TException
   */
  @Override
  public void reset(DelegationToken token, String accountId)
    throws FARServiceException, TException {
    Preconditions.checkNotNull(token);
    Preconditions.checkNotNull(accountId);
    handler.reset(accountId);
  }
}
