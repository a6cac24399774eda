package com.meltalia.common.service.distributed;

import com.google.common.base.Function;
import org.apache.hadoop.conf.Configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What an application master runs: its tasks, the configuration and a hook called when it shuts down.
 */
public final class ApplicationMasterSpecification {
  private final Configuration configuration;
  private final List<TaskSpecification> tasks;
  private final Function<Void, Void> shutdownHook;

  private ApplicationMasterSpecification(Configuration configuration, List<TaskSpecification> tasks,
                                         Function<Void, Void> shutdownHook) {
    this.configuration = configuration;
    this.tasks = tasks;
    this.shutdownHook = shutdownHook;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  /**
   * @return the live list of tasks; the application master keeps it in step with added and removed tasks.
   */
  public List<TaskSpecification> getTaskSpecifications() {
    return tasks;
  }

  public Function<Void, Void> getShutdownHook() {
    return shutdownHook;
  }

  public static class Builder {
    private Configuration configuration = new Configuration();
    /**
     * Copy-on-write, so the live list from getTaskSpecifications can be iterated while tasks are
     * added or removed.
     */
    private final List<TaskSpecification> tasks = new CopyOnWriteArrayList<TaskSpecification>();
    private Function<Void, Void> shutdownHook;

    /**
     * Replaces the default empty configuration rather than merging into it.
     */
    public Builder addConfiguration(Configuration conf) {
      configuration = conf;
      return this;
    }

    public Builder addContainerGroupSpecification(TaskSpecification task) {
      tasks.add(task);
      return this;
    }

    public Builder setShutdownHook(Function<Void, Void> hook) {
      shutdownHook = hook;
      return this;
    }

    public ApplicationMasterSpecification create() {
      // Hands over the builder's own list, not a copy, so tasks added to the builder later also
      // appear in every specification already created.
      return new ApplicationMasterSpecification(configuration, tasks, shutdownHook);
    }
  }
}
