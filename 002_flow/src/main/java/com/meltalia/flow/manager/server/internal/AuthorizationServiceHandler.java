/*
 * Implements the authorization service interface by returning a new delegation token built from
 * the same fixed string on every call, whatever the arguments.
 */
package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.manager.stubs.AuthorizationService;
import com.meltalia.flow.manager.stubs.AuthorizationTimeoutException;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.NotAuthorizedException;

import org.apache.thrift.TException;

/**
 * Responsible for handling the authorization of user.
 */
public final class AuthorizationServiceHandler implements AuthorizationService.Iface {

  /**
   * Does not read username or password and throws nothing, so each call yields a fresh token.
   */
  @Override
  public DelegationToken authenticate(final String username, final String password)
    throws NotAuthorizedException, AuthorizationTimeoutException, TException {
    return new DelegationToken("MELTALIA");
  }

  /**
   * Does not read the given token and returns a new one holding the same fixed value.
   */
  @Override
  public DelegationToken renew(final DelegationToken token)
    throws NotAuthorizedException, AuthorizationTimeoutException, TException {
    return new DelegationToken("MELTALIA");
  }
}
