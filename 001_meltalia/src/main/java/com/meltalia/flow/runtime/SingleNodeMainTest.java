package com.meltalia.flow.runtime;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.flow.manager.client.FlowClient;
import com.google.common.base.Charsets;
import com.google.common.io.Closeables;
import com.google.common.io.Files;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Starts SingleNodeMain as its own process, as the README does, and runs a flow in it through the flow client.
 */
public class SingleNodeMainTest {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final CConfiguration conf = CConfiguration.create();
  private InMemoryZookeeper zookeeper;
  private Process process;
  private File dir;

  @Test(timeout = 120000)
  public void testFlowRunsInsideTheProcess() throws Exception {
    zookeeper = new InMemoryZookeeper();
    dir = Files.createTempDir();
    StringBuilder site = new StringBuilder("<configuration>");
    for (String key : new String[] {"resource.manager.server.port", "flow.manager.server.port",
      "overlord.metrics.collection.server.port", "overlord.metrics.frontend.server.port"}) {
      conf.setInt(key, PortDetector.findFreePort());
      site.append("<property><name>").append(key).append("</name><value>").append(conf.get(key))
        .append("</value></property>");
    }
    conf.set("resource.manager.cloud.port", conf.get("resource.manager.server.port"));
    site.append("<property><name>resource.manager.cloud.port</name><value>")
      .append(conf.get("resource.manager.server.port")).append("</value></property></configuration>");
    Files.write(site, new File(dir, "meltalia-site.xml"), Charsets.UTF_8);
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
      "--add-opens", "java.base/java.net=ALL-UNNAMED",
      "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"), SingleNodeMain.class.getName(),
      "--zookeeper=" + zookeeper.getConnectionString())
      .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
    long end = System.currentTimeMillis() + 60000;
    while (!connects(conf.getInt("flow.manager.server.port", 0))) {
      Assert.assertTrue("flow manager did not start", System.currentTimeMillis() < end);
      Thread.sleep(250);
    }

    String jar = FileUtils.toFile(getClass().getResource("/SampleFlow.jar")).getAbsolutePath();
    Assert.assertTrue(run("deploy", "--resource", jar));
    Assert.assertTrue(run("start", "--application", "personalization", "--flow", "correct"));
    awaitStatus("RUNNING");
    Assert.assertTrue(run("stop", "--application", "personalization", "--flow", "correct"));
    awaitStatus("STOPPED");
    Assert.assertTrue(run("promote", "--application", "personalization", "--flow", "correct"));
    Assert.assertTrue(out.toString(), out.toString().contains("Promoted"));
  }

  @After
  public void tearDown() {
    if (process != null) {
      process.destroy();
    }
    Closeables.closeQuietly(zookeeper);
    FileUtils.deleteQuietly(dir);
  }

  private void awaitStatus(String status) throws Exception {
    long end = System.currentTimeMillis() + 30000;
    while (!(run("status", "--application", "personalization", "--flow", "correct")
             && out.toString().contains("status:" + status))) {
      Assert.assertTrue(out.toString(), System.currentTimeMillis() < end);
      Thread.sleep(250);
    }
  }

  private boolean run(String... args) {
    PrintStream stdout = System.out;
    out.reset();
    System.setOut(new PrintStream(out, true));
    try {
      return new FlowClient(conf).doMain(args);
    } finally {
      System.setOut(stdout);
    }
  }

  private static boolean connects(int port) {
    try {
      new Socket("localhost", port).close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
