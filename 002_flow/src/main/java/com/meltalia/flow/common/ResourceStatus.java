/*
 * Pairs a numeric status code with an optional message. When no message is given, the text comes
 * from REASONS indexed by the code. The codes therefore must stay aligned with the array order.
 */
package com.meltalia.flow.common;

/**
 * Status of an uploaded resource, stored as JSON in its ZooKeeper status node.
 */
public final class ResourceStatus {
  public static final int NOT_FOUND = 0;
  public static final int REGISTERED = 1;
  public static final int UPLOADING = 2;
  public static final int VERIFYING = 3;
  public static final int VERIFICATION_FAILURE = 4;
  public static final int DEPLOYED = 5;
  public static final int UNDEPLOY = 6;
  public static final int ALREADY_RUNNING = 7;

  /**
   * Indexed by the code constants above: entry 0 belongs to NOT_FOUND and entry 7 to
   * ALREADY_RUNNING.
   */
  private static final String[] REASONS = { "Not found", "Registered", "Uploading", "Verifying",
    "Verification failure", "Deployed", "Undeployed", "Already running" };

  private int code;
  private String message;

  private ResourceStatus(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public static ResourceStatus newStatus(int code) {
    return new ResourceStatus(code, null);
  }

  public static ResourceStatus newStatus(int code, String message) {
    return new ResourceStatus(code, message);
  }

  public int getCode() {
    return code;
  }

  /**
   * @return the specific message, else the reason text of the code.
   */
  public String getMessage() {
    // Without a message, the code must lie in 0..7 because it indexes REASONS directly; an empty
    // message counts as absent, so newStatus(4, "") reads "Verification failure".
    return message == null || message.isEmpty() ? REASONS[code] : message;
  }

  @Override
  public String toString() {
    // For example newStatus(5) prints "5: Deployed".
    return code + ": " + getMessage();
  }
}
