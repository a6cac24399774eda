// Stand-in for a YARN application master's container management: each task instance runs as a
// local child process of the application master (see LocalProcessLauncher), in a directory of its
// own under the master's working directory.
package com.meltalia.common.service.distributed.yarn;

import com.meltalia.common.service.distributed.ApplicationMasterService;
import com.meltalia.common.service.distributed.ApplicationMasterSpecification;
import com.meltalia.common.service.distributed.TaskSpecification;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starting launches every task of the specification. A removed task's processes are released:
 * they get a grace period to exit on their own before they are terminated.
 */
public class ApplicationMasterServiceImpl extends AbstractService implements ApplicationMasterService {
  private static final Logger LOG = LoggerFactory.getLogger(ApplicationMasterServiceImpl.class);
  private static final long RELEASE_GRACE_SECONDS = 30;

  private final ApplicationMasterSpecification specification;
  private final ListMultimap<TaskSpecification, Process> processes =
    Multimaps.synchronizedListMultimap(ArrayListMultimap.<TaskSpecification, Process>create());
  private final Set<Process> released = Sets.newSetFromMap(new ConcurrentHashMap<Process, Boolean>());
  private final AtomicInteger pending = new AtomicInteger();

  public ApplicationMasterServiceImpl(ApplicationMasterSpecification specification) {
    this.specification = specification;
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        for (Process process : live()) {
          process.destroy();
        }
      }
    }));
  }

  @Override
  public ApplicationMasterSpecification getSpecification() {
    return specification;
  }

  @Override
  public int getPendingTasks() {
    return pending.get();
  }

  @Override
  public int getPendingReleases() {
    for (Process process : released) {
      if (!process.isAlive()) {
        released.remove(process);
      }
    }
    return released.size();
  }

  @Override
  public void addTask(List<TaskSpecification> tasks) {
    for (TaskSpecification task : tasks) {
      specification.getTaskSpecifications().add(task);
      try {
        launch(task);
      } catch (IOException e) {
        LOG.error("Failed to launch task {}. Reason : {}", task.getId(), e.getMessage());
      }
    }
  }

  @Override
  public void removeTask(List<TaskSpecification> tasks) {
    for (TaskSpecification task : tasks) {
      specification.getTaskSpecifications().remove(task);
      for (final Process process : processes.removeAll(task)) {
        released.add(process);
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              if (!process.waitFor(RELEASE_GRACE_SECONDS, TimeUnit.SECONDS)) {
                process.destroy();
              }
            } catch (InterruptedException e) {
              process.destroy();
            }
          }
        }).start();
      }
    }
  }

  @Override
  protected void doStart() {
    try {
      for (TaskSpecification task : specification.getTaskSpecifications()) {
        launch(task);
      }
    } catch (IOException e) {
      LOG.error("Failed to launch the tasks. Reason : {}", e.getMessage());
      notifyFailed(e);
      return;
    }
    notifyStarted();
  }

  @Override
  protected void doStop() {
    List<Process> live = live();
    for (Process process : live) {
      process.destroy();
    }
    try {
      for (Process process : live) {
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
          process.destroyForcibly();
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    if (specification.getShutdownHook() != null) {
      specification.getShutdownHook().apply(null);
    }
    notifyStopped();
  }

  private void launch(TaskSpecification task) throws IOException {
    pending.addAndGet(task.getNumInstances());
    try {
      for (int i = 0; i < task.getNumInstances(); ++i) {
        File dir = new File(task.getId() + (task.getNumInstances() > 1 ? "-" + i : "")).getAbsoluteFile();
        processes.put(task, LocalProcessLauncher.launch(task.getCommands(), task.getEnvironment(),
                                                        task.getNamedResources(), specification.getConfiguration(), dir));
      }
    } finally {
      pending.addAndGet(-task.getNumInstances());
    }
  }

  private List<Process> live() {
    synchronized (processes) {
      List<Process> live = Lists.newArrayList(processes.values());
      live.addAll(released);
      return live;
    }
  }
}
