package com.meltalia.flow.manager.server.internal;

/**
 * Outcome of verifying one resource of a jar: its name, whether it passed and why.
 */
public abstract class VerificationStatus {
  private final String name;
  private final boolean status;
  private final String message;

  public VerificationStatus(String name, boolean status, String message) {
    this.name = name;
    this.status = status;
    this.message = message;
  }

  public String getName() {
    return name;
  }

  public boolean getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Package-private, so only subclasses in this package can implement it and be concrete.
   */
  abstract String getResourceType();
}
