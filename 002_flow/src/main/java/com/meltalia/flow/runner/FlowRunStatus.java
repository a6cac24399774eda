/*
 * Lists the lifecycle states of a flow run, each paired with a fixed integer code from 0 to 6,
 * which getStatus returns.
 */
package com.meltalia.flow.runner;

public enum FlowRunStatus {
  UNKNOWN  (0),
  STARTING (1),
  STARTED  (2),
  RUNNING  (3),
  STOPPING (4),
  STOPPED  (5),
  FAILED   (6);

  private final int status;

  private FlowRunStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
