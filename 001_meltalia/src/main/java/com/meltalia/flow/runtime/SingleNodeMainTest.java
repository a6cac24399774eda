/*
 * Starts a single-node server in a separate JVM, then drives one flow through its lifecycle with
 * the flow client and checks the printed output. The test picks free ports, writes them into
 * meltalia-site.xml in a temporary directory, and launches SingleNodeMain with that directory on
 * its class path. It waits until the flow manager port accepts connections, then deploys, starts,
 * stops and promotes. Every client call appends to one shared output buffer. tearDown kills the
 * child process, closes ZooKeeper and deletes the directory, even when the test fails partway.
 */
package com.meltalia.flow.runtime;

import static com.meltalia.flow.FlowTestHelper.await;
import static com.meltalia.flow.FlowTestHelper.property;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.flow.FlowTestHelper;
import com.google.common.base.Charsets;
import com.google.common.collect.ObjectArrays;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Starts SingleNodeMain as its own process, as the README does, and runs a flow in it through the flow client.
 */
public class SingleNodeMainTest {
  /**
   * Shared by every client call and never cleared, so each contains check searches all the output
   * printed so far, not just the output of the latest call.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final CConfiguration conf = CConfiguration.create();
  private InMemoryZookeeper zookeeper;
  private Process process;
  private File dir;

  /**
   * The whole run, including up to 60 s for startup and two 30 s status waits, must finish within
   * 120 s.
   */
  @Test(timeout = 120000)
  public void testFlowRunsInsideTheProcess() throws Exception {
    zookeeper = new InMemoryZookeeper();
    dir = Files.createTempDir();
    // The same port values go into both conf, which the client uses, and the site file, which the
    // child process reads, so both sides agree.
    String site = "<configuration>";
    for (String key : new String[] {"resource.manager.server.port", "flow.manager.server.port",
      "overlord.metrics.collection.server.port", "overlord.metrics.frontend.server.port"}) {
      conf.setInt(key, PortDetector.findFreePort());
      site += property(key, conf.get(key));
    }
    // The cloud port is set to the resource manager server port, in both the client conf and the
    // site file.
    conf.set("resource.manager.cloud.port", conf.get("resource.manager.server.port"));
    site += property("resource.manager.cloud.port", conf.get("resource.manager.cloud.port")) + "</configuration>";
    Files.write(site, new File(dir, "meltalia-site.xml"), Charsets.UTF_8);
    // The temporary directory comes before the test's class path, so the child's class path holds
    // meltalia-site.xml. The --add-opens flags let class-path code reflect into those java.base
    // packages. Output is captured in out.log inside that directory.
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
      "--add-opens", "java.base/java.net=ALL-UNNAMED",
      "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), SingleNodeMain.class.getName(),
      "--zookeeper=" + zookeeper.getConnectionString())
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    int port = conf.getInt("flow.manager.server.port", 0);
    // The lambda returns true once a TCP connection opens; a refused connection throws instead.
    await("flow manager", 60, () -> { new Socket("localhost", port).close(); return true; });

    String jar = FileUtils.toFile(getClass().getResource("/SampleFlow.jar")).getAbsolutePath();
    String[] flow = {"--application", "personalization", "--flow", "correct"};
    Assert.assertTrue(run("deploy", "--resource", jar));
    Assert.assertTrue(run(ObjectArrays.concat("start", flow)));
    // The status call is repeated until the accumulated output shows status:RUNNING.
    await("RUNNING", 30, () -> run(ObjectArrays.concat("status", flow))
      && out.toString().contains("status:RUNNING"));
    Assert.assertTrue(run(ObjectArrays.concat("stop", flow)));
    // The string checked here differs from the RUNNING one, so the earlier RUNNING output in the
    // buffer cannot satisfy this wait.
    await("STOPPED", 30, () -> run(ObjectArrays.concat("status", flow))
      && out.toString().contains("status:STOPPED"));
    Assert.assertTrue(run(ObjectArrays.concat("promote", flow)));
    Assert.assertTrue(out.toString(), out.toString().contains("Promoted"));
  }

  @After
  public void tearDown() {
    // process stays null if the test failed before the launch.
    if (process != null) {
      process.destroy();
    }
    Closeables.closeQuietly(zookeeper);
    FileUtils.deleteQuietly(dir);
  }

  /**
   * Returns whether the client call succeeded; its output lands in out.
   */
  private boolean run(String... args) {
    return FlowTestHelper.runClient(conf, out, args);
  }
}
