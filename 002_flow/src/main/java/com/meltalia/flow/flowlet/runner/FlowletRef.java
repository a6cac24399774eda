package com.meltalia.flow.flowlet.runner;

import akka.actor.ActorRef;

import com.meltalia.flow.flowlet.runner.actors.FlowletDriver;

/**
 * This class provides reference to the Flowlet
 * and its controller process.
 */
public final class FlowletRef {

  /**
   * Immutable holder; every field is set once in the constructor and only read through getters, so
   * a FlowletRef can be shared between threads without locking.
   */
  private final String name;
  private final FlowletDriver driver;
  private final ActorRef ocp;
  private final ActorRef flowlet;

  /**
   * Creates an instance of FlowletRef.
   * @param name
   * @param driver
   * @param flowlet
   * @param ocp
   * @return instance of FlowletRef
   */
  public static FlowletRef create(String name, FlowletDriver driver,
                                  ActorRef flowlet,
                                  ActorRef ocp) {
    // Note the argument order: flowlet comes before ocp here, while the field declarations list
    // ocp first. The constructor keeps the same order.
    return new FlowletRef(name, driver, flowlet, ocp);
  }

  /**
   * Creates an instance of FlowletRef.
   * @param name
   * @param driver
   * @param flowlet
   * @param ocp
   */
  private FlowletRef(String name, FlowletDriver driver, ActorRef flowlet,
                     ActorRef ocp) {
    this.name = name;
    this.driver = driver;
    this.flowlet = flowlet;
    this.ocp = ocp;
  }

  /**
   * @return the flowlet driver that is used to drive the execution
   * of the flowlet and its output collection process.
   */
  public FlowletDriver getDriver() {
    return driver;
  }

  /**
   * @return actor reference to the flowlet
   */
  public ActorRef getFlowlet() {
    return flowlet;
  }

  /**
   * @return actor reference to the OCP.
   */
  public ActorRef getOcp() {
    return ocp;
  }

  /**
   * @return name of the flowlet
   */
  public String getName() {
    return name;
  }
}
