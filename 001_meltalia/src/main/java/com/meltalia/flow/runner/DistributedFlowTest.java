/*
 * Runs the trivial stream flow end to end across processes. The test starts an in-memory ZooKeeper
 * and a fabric server in a separate JVM, deploys the jar and starts the flow through the
 * distributed flow service. It then enqueues tuples into the flow's stream and waits for
 * upper-cased values under each tuple's key. After that it scales the "upper" flowlet to two
 * instances, sends again, and stops the flow. Processes of the run are found through /proc, and
 * tearDown kills any that remain along with the fabric server.
 */
package com.meltalia.flow.runner;

import static com.meltalia.flow.FlowTestHelper.await;
import static com.meltalia.flow.FlowTestHelper.property;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.data.remote.OperationExecutorServer;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.definition.impl.FlowStream;
import com.meltalia.flow.flowlet.internal.TupleSerializer;
import com.meltalia.flow.manager.server.internal.DistributedFlowServiceHandler;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.netflix.curator.framework.CuratorFramework;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs the Stream flow distributed: the YARN stand-in starts the flow master and flowlet processes, which find
 * this test's ZooKeeper and fabric server through a meltalia-site.xml on the classpath they inherit.
 */
public class DistributedFlowTest {
  /**
   * Identity used for start, status, setInstances and stop.
   */
  private final FlowIdentifier id = new FlowIdentifier("demo", "e2e", "trivial", -1);
  private InMemoryZookeeper zookeeper;
  private File site;
  private Process fabric;
  private CuratorFramework client;
  private FARServiceHandler far;
  private OperationExecutor opex;
  /**
   * Set by start. processes() returns nothing while it is null, so tearDown kills nothing if the
   * test fails before start.
   */
  private String runId;

  @Test(timeout = 180000)
  public void testDistributedRun() throws Exception {
    zookeeper = new InMemoryZookeeper();
    // Written into the site file as the fabric server port and probed by the await below.
    int port = PortDetector.findFreePort();
    // Placed in the directory this class was loaded from, which is on the classpath the child
    // processes reuse.
    site = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()),
                    "meltalia-site.xml");
    Files.write("<configuration>" + property("zookeeper.quorum", zookeeper.getConnectionString())
                  + property("data.opex.server.port", port)
                  + property("overlord.metrics.collection.server.port", PortDetector.findFreePort())
                  + "</configuration>", site, Charsets.UTF_8);
    // Makes sure build exists for the fabric log file.
    new File("build").mkdirs();
    // Uses the same java binary and classpath as this JVM, so the server reads the same site file.
    fabric = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                System.getProperty("java.class.path"), OperationExecutorServer.class.getName())
      .redirectErrorStream(true).redirectOutput(new File("build/DistributedFlowTest-fabric.log")).start();
    // A refused connection throws, and await treats that as not ready yet.
    await("fabric server", 20, () -> { new Socket("localhost", port).close(); return true; });

    // Created after the site file is written, so the quorum read below comes from it.
    CConfiguration conf = CConfiguration.create();
    client = ZookeeperClientProvider.getClient(conf.get("zookeeper.quorum"), 1000);
    // Distributed modules, so the tuples this test writes and the values it reads share the fabric
    // with the flowlet processes.
    opex = Guice.createInjector(new DataFabricModules().getDistributedModules()).getInstance(OperationExecutor.class);
    far = new FARServiceHandler(client, new Storage(Storage.localFileSystem(conf), conf), opex, conf);
    File jar = FARForTest.Stream("DistributedFlowTest", "Stream.TrivialFlow");
    ResourceIdentifier resource =
      far.registerResource(new ResourceInfo("demo", null, jar.getName(), (int) jar.length(), jar.lastModified()));
    far.acceptChunk(resource, ByteBuffer.wrap(Files.toByteArray(jar)));
    far.deploy(resource);
    // Waits for DEPLOYED itself, so a failed verification only shows up as this 20 s timeout.
    await("deploy", 20, () -> far.getResourceStatus(resource).getCode() == ResourceStatus.DEPLOYED);

    DistributedFlowServiceHandler handler = new DistributedFlowServiceHandler(client, conf);
    runId = handler.start(id).getId();
    await("RUNNING", 90, () -> "RUNNING".equals(handler.status(id).getStatus()));
    // Two processes carry the run id at this point: the flow master and a single flowlet.
    Assert.assertEquals(2, processes().size());
    send("the cat", "pfunk");
    // The body is expected to appear upper-cased under the header key.
    await("tuple through the flowlet process", 30, () -> "PFUNK".equals(read("the cat")));

    handler.setInstances(id, "upper", 2);
    FlowZKHandler zk = new FlowZKHandler(conf, client);
    // Scaling counts as done when three processes exist, ZooKeeper shows two upper instances all
    // RUNNING, and the flow reports RUNNING again.
    await("second flowlet instance", 90, () -> processes().size() == 3 && zk.getInstanceCount(id, "upper") == 2
      && zk.areAllFlowletInstances(id, FlowState.RUNNING) && "RUNNING".equals(handler.status(id).getStatus()));
    send("the dog", "woof");
    await("tuple after reconfigure", 60, () -> "WOOF".equals(read("the dog")));

    // stop returns the id of the run it stopped, which must be the one started above.
    Assert.assertEquals(runId, handler.stop(id).getId());
    await("STOPPED", 30, () -> "STOPPED".equals(handler.status(id).getStatus()));
    await("no flow processes", 30, () -> processes().isEmpty());
  }

  @After
  public void tearDown() throws Exception {
    // Sends SIGKILL to every process still carrying the run id, so a failed test leaves no flow
    // JVMs behind.
    for (String pid : processes()) {
      new ProcessBuilder("kill", "-9", pid).start().waitFor();
    }
    if (fabric != null) {
      fabric.destroy();
    }
    // Closeables.closeQuietly does nothing for null, so fields an early failure left unset can be
    // passed as they are.
    Stoppables.stopQuietly(far, "Test done.");
    Closeables.closeQuietly(client);
    Closeables.closeQuietly(zookeeper);
    // Deleted so later test classes on the same classpath do not read this test's ports.
    if (site != null) {
      site.delete();
    }
  }

  private void send(String key, String value) throws Exception {
    Map<String, String> headers = Maps.newHashMap();
    headers.put("key", key);
    // The tuple holds a headers map with the key plus the body bytes.
    byte[] tuple = new TupleSerializer(false).serialize(
      new TupleBuilder().set("headers", headers).set("body", value.getBytes()).create());
    // Enqueued on the queue named by the stream URI of "trivial".
    opex.execute(OperationContext.DEFAULT, new QueueEnqueue(FlowStream.buildStreamURI("trivial").toString().getBytes(), tuple));
  }

  private String read(String key) throws Exception {
    OperationResult<byte[]> result = opex.execute(OperationContext.DEFAULT, new ReadKey(key.getBytes()));
    // Null while the key is unwritten, so await keeps polling.
    return result.isEmpty() ? null : new String(result.getValue());
  }

  /**
   * Pids of the processes of this run: the flow master and its flowlets carry the run id on their command line.
   */
  private List<String> processes() {
    List<String> pids = Lists.newArrayList();
    // Only numeric entries in /proc are processes. cmdline holds their NUL-separated arguments,
    // which are searched for the run id.
    for (File proc : new File("/proc").listFiles()) {
      try {
        if (runId != null && proc.getName().matches("\\d+")
          && new String(Files.toByteArray(new File(proc, "cmdline")), Charsets.UTF_8).contains(runId)) {
          pids.add(proc.getName());
        }
      } catch (IOException e) {
        // the process has gone
      }
    }
    return pids;
  }
}
