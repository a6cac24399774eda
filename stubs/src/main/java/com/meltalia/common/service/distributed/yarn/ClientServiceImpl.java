// Stand-in for the YARN client that submits an application: instead of a cluster, the application
// master's command runs as a local child process (see LocalProcessLauncher), in
// <distributed.container.dir>/<application id>.
package com.meltalia.common.service.distributed.yarn;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.distributed.ClientService;
import com.meltalia.common.service.distributed.ClientSpecification;
import com.google.common.util.concurrent.AbstractService;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the application master of a specification; the service terminates when the master process
 * exits with 0 and fails when it exits otherwise.
 */
public class ClientServiceImpl extends AbstractService implements ClientService {
  private static final Logger LOG = LoggerFactory.getLogger(ClientServiceImpl.class);
  private static final long CLUSTER_TIMESTAMP = System.currentTimeMillis();
  private static final AtomicInteger IDS = new AtomicInteger();

  private final ClientSpecification specification;
  private final ApplicationId applicationId;
  private Process process;

  public ClientServiceImpl(ClientSpecification specification) {
    this.specification = specification;
    this.applicationId = LocalProcessLauncher.newApplicationId(CLUSTER_TIMESTAMP, IDS.incrementAndGet());
  }

  /**
   * A handle on an application submitted earlier; it has nothing to start.
   */
  public ClientServiceImpl(ApplicationId applicationId, Configuration conf) {
    this.specification = null;
    this.applicationId = applicationId;
  }

  @Override
  public ApplicationId getApplicationId() {
    return applicationId;
  }

  @Override
  protected void doStart() {
    File dir = new File(CConfiguration.create().get("distributed.container.dir"), applicationId.toString());
    try {
      process = LocalProcessLauncher.launch(specification.getCommands(), specification.getEnvironment(),
                                            specification.getNamedResources(), specification.getConfiguration(), dir);
    } catch (IOException e) {
      LOG.error("Failed to launch application master of {}. Reason : {}", applicationId, e.getMessage());
      notifyFailed(e);
      return;
    }
    notifyStarted();
    Thread waiter = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          int exitCode = process.waitFor();
          LOG.info("Application master of {} exited with {}.", applicationId, exitCode);
          if (exitCode == 0 || state() == State.STOPPING) {
            notifyStopped();
          } else {
            notifyFailed(new IOException("Application master exited with " + exitCode));
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }, applicationId + "-waiter");
    waiter.setDaemon(true);
    waiter.start();
  }

  @Override
  protected void doStop() {
    process.destroy();
  }
}
