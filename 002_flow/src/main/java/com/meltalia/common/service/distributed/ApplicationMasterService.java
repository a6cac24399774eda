package com.meltalia.common.service.distributed;

import com.google.common.util.concurrent.Service;

import java.util.List;

/**
 * Application master side: runs the tasks of its specification and lets tasks be added or removed.
 */
public interface ApplicationMasterService extends Service {
  ApplicationMasterSpecification getSpecification();

  /**
   * @return number of task instances asked for and not yet running.
   */
  int getPendingTasks();

  /**
   * @return number of removed task instances still running.
   */
  int getPendingReleases();

  /**
   * Works on whole task specifications; getPendingTasks and getPendingReleases count the instances
   * that have not caught up yet.
   */
  void addTask(List<TaskSpecification> tasks);

  void removeTask(List<TaskSpecification> tasks);
}
