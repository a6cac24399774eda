/*
 * Holds the account and the optional application for which a data operation runs.
 */
package com.meltalia.api.data;

/**
 * Account and application an operation is executed for.
 */
public class OperationContext {
  /**
   * Account demo with a null application.
   */
  public static final OperationContext DEFAULT = new OperationContext("demo");

  private final String account;
  private final String application;

  public OperationContext(String account) {
    // Delegates with a null application, so getApplication returns null.
    this(account, null);
  }

  public OperationContext(String account, String application) {
    this.account = account;
    this.application = application;
  }

  public String getAccount() {
    return account;
  }

  public String getApplication() {
    return application;
  }
}
