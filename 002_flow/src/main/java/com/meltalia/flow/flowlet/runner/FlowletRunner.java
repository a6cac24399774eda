package com.meltalia.flow.flowlet.runner;

import com.meltalia.common.service.Stoppable;

import java.util.concurrent.ExecutorService;

/**
 * Provides a way to run a flowlet either in-memory
 * or as a multi-process flow.
 */
public interface FlowletRunner extends Stoppable {

  /**
   * @return name of the flowlet.
   */
  String getName();

  /**
   * Start the flowlet.
   * @param service
   * @return true if successful; false otherwise.
   */
  boolean start(ExecutorService service);

  /**
   * Healthiness.
   * @return true if healthy; false otherwise.
   */
  boolean ruok();

}
