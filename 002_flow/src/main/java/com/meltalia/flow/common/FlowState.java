package com.meltalia.flow.common;

/**
 * Each state carries a numeric id, used by getState(int), and a name equal to the constant's own
 * name, so either form can be stored and read back.
 */
public enum FlowState {
  UNDEFINED(0, "UNDEFINED"),

  /**
   * Once registered, but not started flow would be in DEPLOYED state.
   */
  DEPLOYED(1, "DEPLOYED"),

  /**
   * When a start of flow is invoked the state is changed to STARTING
   */
  STARTING(2, "STARTING"),

  /**
   * When a flow is successfully started the state is changed to RUNNING.
   */
  RUNNING(3, "RUNNING"),

  /**
   * When a stop is issued to the flow the state is changed to STOPPING
   */
  STOPPING(4, "STOPPING"),

  /**
   * When a flow is successfully stopped the state is changed to STOPPED.
   */
  STOPPED(5, "STOPPED"),

  /**
   * When drain is issued to a flow, the state is changed to DRAINING.
   */
  DRAINING(6, "DRAINING"),

  /**
   * When a flow is successfully drained, the state is changed to DRAINED.
   */
  DRAINED(7, "DRAINED"),

  /**
   * When a flow is being deleted the state is changed to DELETING.
   */
  DELETING(8, "DELETING"),
  /**
   * When a flow is deleted the state is changed to DELETED.
   */
  DELETED(9, "DELETED"),

  /**
   * When reconfigure of flow is initiated, the state is changed to RECONFIGURING.
   */
  RECONFIGURING(10, "RECONFIGURING"),

  /**
   * When reconfigure of flow is succesfully completed, the state is changed to RECONFIGURED.
   */
  RECONFIGURED(11, "RECONFIGURED"),

  /**
   * When the resources (instances of a flowlet in a flow) are changed dynamically, then
   * we need to mark flow as being in ADJUSTING state.
   */
  ADJUSTING(12, "ADJUSTING"),

  /**
   * Any runtime errors during STARTING will cause the state to fall to FAILED state.
   */
  FAILED(-1, "FAILED");

  private final int id;
  private final String state;

  FlowState(int id, String state) {
    this.id = id;
    this.state = state;
  }

  public int getId() {
    return id;
  }

  public String getState() {
    return state;
  }

  /**
   * Looks up by constant name through Enum.valueOf, so it is case-sensitive and throws
   * IllegalArgumentException on an unknown name or NullPointerException on null.
   */
  public static FlowState getState(String state) {
    return Enum.valueOf(FlowState.class, state);
  }

  /**
   * Any id outside -1..12 falls back to UNDEFINED rather than failing; a new constant needs a case
   * added here as well.
   */
  public static FlowState getState(int state) {
    switch (state) {
      case -1: return FlowState.FAILED;
      case 0: return FlowState.UNDEFINED;
      case 1: return FlowState.DEPLOYED;
      case 2: return FlowState.STARTING;
      case 3: return FlowState.RUNNING;
      case 4: return FlowState.STOPPING;
      case 5: return FlowState.STOPPED;
      case 6: return FlowState.DRAINING;
      case 7: return FlowState.DRAINED;
      case 8: return FlowState.DELETING;
      case 9: return FlowState.DELETED;
      case 10: return FlowState.RECONFIGURING;
      case 11: return FlowState.RECONFIGURED;
      case 12: return FlowState.ADJUSTING;
    }
    return FlowState.UNDEFINED;
  }

  public static String getState(FlowState state) {
    return state.getState();
  }
}
