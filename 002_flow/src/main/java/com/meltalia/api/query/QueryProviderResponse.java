package com.meltalia.api.query;

/**
 * Result of a query: its status, a message and the content returned to the caller.
 */
public class QueryProviderResponse {
  public enum Status {
    SUCCESS,
    FAILED
  }

  private final Status status;
  private final String message;
  private final String content;

  /**
   * No checks: any value may be null, and the getters return exactly what was passed.
   */
  public QueryProviderResponse(Status status, String message, String content) {
    this.status = status;
    this.message = message;
    this.content = content;
  }

  public Status getStatus() {
    return status;
  }

  public String getMessage() {
    return message;
  }

  public String getContent() {
    return content;
  }
}
