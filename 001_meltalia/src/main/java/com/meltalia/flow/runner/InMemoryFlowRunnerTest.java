/*
 * Tests the in-memory flow runner end to end. beforeClass creates one in-memory ZooKeeper, a
 * configuration pointing at it, a Curator client, local storage, an in-memory data fabric and a
 * FAR service handler, all held in static fields that both helpers use. deployFar registers,
 * uploads and deploys an archive; runFlow starts the flow, watches its ZooKeeper status, stops it
 * and checks it stopped. Each test deploys and then runs, and the stream test also checks the data
 * the flow wrote.
 */
package com.meltalia.flow.runner;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.flow.FlowRunner;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.Stoppables;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.common.BufferFileInputStream;
import com.meltalia.flow.common.FlowState;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.definition.impl.FlowStream;
import com.meltalia.flow.flowlet.internal.TupleSerializer;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.meltalia.flow.runner.internal.InMemoryFlowRunner;
import com.google.common.collect.Maps;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.curator.framework.CuratorFramework;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tests cases for InMemoryFlowRunner.
 */
public class InMemoryFlowRunnerTest {
  private static final Logger Log = LoggerFactory.getLogger(InMemoryFlowRunnerTest.class);

  // Internal zookeeper for unit-tests.
  private static InMemoryZookeeper zookeeper = null;
  /**
   * Connection string of the in-memory ZooKeeper, shared by the configuration and the Curator
   * client.
   */
  private static String zkEnsemble = null;
  private static CConfiguration conf = null;
  private static CuratorFramework client = null;
  private static File streamFar;
  private static Storage storage;
  private static FARServiceHandler sh;
  private static OperationExecutor executor;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Create an in-memory zookeeper.
    zookeeper = new InMemoryZookeeper();
    zkEnsemble = zookeeper.getConnectionString();

    // Now create a configuration with the zookeeper quorum
    conf = CConfiguration.create();
    // Components built from conf, such as the flow runner and FlowZKHandler, reach this ZooKeeper
    // through this key.
    conf.set("zookeeper.quorum", zkEnsemble);

    // Create a curatorFramework.
    client = ZookeeperClientProvider.getClient(zkEnsemble, 1000);
    Log.info("Zookeeper ensemble : " + zkEnsemble);

    // Create a storage.
    storage = new Storage(Storage.localFileSystem(conf), conf);
    // Create a in-memory data-fabric.
    Injector injector = Guice.createInjector(new Module[]{new DataFabricModules().getInMemoryModules()});
    executor = injector.getInstance(OperationExecutor.class);
    // The handler shares the client, storage, executor and conf used for flow status checks.
    sh = new FARServiceHandler(client, storage, executor, conf);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // The handler is stopped before ZooKeeper is closed, because it holds the client connected to
    // it.
    Stoppables.stopQuietly(sh, "Normal shutdown");
    if(zookeeper != null) {
      Closeables.closeQuietly(zookeeper);
      zkEnsemble = null;
    }
  }

  static ResourceIdentifier deployFar(File far) throws Exception {
    // The same "demo" value appears in runFlow's FlowIdentifier.
    ResourceInfo info = new ResourceInfo("demo", null, far.getName(), (int)far.length(), far.lastModified());
    ResourceIdentifier id = sh.registerResource(info);
    Assert.assertNotNull(id);
    ResourceStatus status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.REGISTERED);

    // Now upload the resource.
    BufferFileInputStream is = new BufferFileInputStream(far.getAbsolutePath(), 100*1024);
    // Reads chunks until the stream returns an empty array; after every accepted chunk the
    // resource must still report UPLOADING.
    while(true) {
      byte[] toSubmit = is.read();
      if (toSubmit.length == 0) {
        break;
      }
      sh.acceptChunk(id, ByteBuffer.wrap(toSubmit));
      status = sh.getResourceStatus(id);
      Assert.assertTrue(status.getCode() == ResourceStatus.UPLOADING);
    }
    is.close();

    // Instruct it to deploy
    sh.deploy(id);

    // Check the status after deploy. It could be in verifying state or deployed state.
    status = sh.getResourceStatus(id);
    // Deployment may still be verifying when deploy returns, so either state is accepted here, and
    // DEPLOYED is required only after the fixed two second wait.
    Assert.assertTrue(status.getCode() == ResourceStatus.VERIFYING || status.getCode() == ResourceStatus.DEPLOYED);

    // Give some 2 seconds and verify the status.
    Thread.sleep(2000);
    status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.DEPLOYED);
    return id;
  }

  static void runFlow(final ResourceIdentifier id, String app,
                                          String name, final int seconds) throws Exception {
    // Uses the version from the registered resource so the runner picks up the archive that was
    // just deployed.
    final FlowIdentifier flowIdentifier = new FlowIdentifier("demo", app, name, id.getVersion());
    FlowRunner runner = new InMemoryFlowRunner(flowIdentifier, conf, executor);
    runner.start();

    // A failed check in the monitoring thread is handed back to the test thread.
    final Throwable[] failure = new Throwable[1];
    // The join below makes runFlow block for about seconds plus two seconds, e.g. about 7 seconds
    // for 5.
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
            FlowZKHandler flowZKHandler = new FlowZKHandler(conf, client);
            Thread.sleep(1000);
            for(int i = 0; i < seconds; ++i) {
              FlowState runnings = flowZKHandler.getFlowStatus(flowIdentifier);
              Assert.assertTrue(runnings == FlowState.RUNNING);
              Thread.sleep(1000);
              Log.info("Been running for " + i + " seconds. Status = " + runnings);
            }
            // The stop command goes through ZooKeeper, and the status is checked one second later.
            flowZKHandler.sendCommandToFlow(flowIdentifier, "STOP");
            Thread.sleep(1000);
            FlowState stop = flowZKHandler.getFlowStatus(flowIdentifier);
            Assert.assertTrue(stop == FlowState.STOPPED);
            synchronized (this) {
              notifyAll();
            }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (Throwable t) {
          // An InterruptedException is only printed and not recorded, so in that case runFlow
          // returns normally.
          failure[0] = t;
        }
      }
    });

    thread.start();
    thread.join();
    if (failure[0] != null) {
      // Wrapping keeps the original failure as the cause.
      throw new AssertionError(failure[0]);
    }
  }

  /**
   * Deploys the Simple archive and requires it to stay RUNNING for 5 seconds and then stop.
   */
  @Test
  public void testBasicInMemoryFlowRunner() throws Exception {
    // Create a far.
    File far = FARForTest.Simple("InMemoryFlowRunnerTest", "Simple.MyFlow");

    // Deploy a far.
    ResourceIdentifier id = deployFar(far);

    // Run the flow
    runFlow(id, "personalization", "correct", 5);
  }

  @Test
  public void testInMemoryFlowRunnerStream() throws Exception {

    String key = "the cat";
    String value = "pfunk";
    String flowname = "trivial";

    // Prepare a simple tuple.
    HashMap<String, String> headers = Maps.newHashMap();
    headers.put("key", key);
    byte[] body = value.getBytes();

    // A tuple with a headers map holding the key and a body holding the value's bytes.
    Tuple tuple = new TupleBuilder()
                    .set("headers", headers)
                    .set("body", body)
                    .create();

    // Create a serializer
    byte[] bytes = new TupleSerializer(false).serialize(tuple);

    // Insert tuple into stream.
    String streamURI = FlowStream.buildStreamURI(flowname).toString();
    Log.info("Sending event to stream: " + streamURI);
    // The tuple is enqueued under the stream URI before the flow is deployed, so it waits in the
    // queue until the flow runs.
    QueueEnqueue enqueue = new QueueEnqueue(streamURI.getBytes(), bytes);
    executor.execute(OperationContext.DEFAULT, enqueue);

    // Create a FAR.
    File far = FARForTest.Stream("InMemoryFlowRunnerTestStream", "Stream.TrivialFlow");
    ResourceIdentifier id = deployFar(far);

    // Run the flow.
    runFlow(id, "e2e", "trivial", 5);

    // Verify that the value under key is the upper-cased body.
    ReadKey read = new ReadKey(key.getBytes());
    // Read after runFlow returns, so the flow has already been stopped.
    OperationResult<byte[]> res = executor.execute(OperationContext.DEFAULT, read);
    Assert.assertFalse(res.isEmpty());
    String result = new String(res.getValue());
    // For "pfunk" the expected stored value is "PFUNK".
    Assert.assertEquals(value.toUpperCase(), result);
  }



}
