/*
 * Exercises the flow manager server against an in-memory ZooKeeper. Class setup starts the server,
 * points a CConfiguration's zookeeper.quorum at it, builds a test FAR archive and opens a Curator
 * client; these live in static fields that both tests share and that afterClass closes. One test
 * walks a FAR through register, chunked upload and deploy on FARServiceHandler, checking the
 * resource status at each stage, then starts and stops the flow through
 * InMemoryFlowServiceHandler. The other checks only that the in-memory Guice modules can produce a
 * FlowManagerServer.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.common.BufferFileInputStream;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.InMemoryFlowServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowServiceException;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.meltalia.flow.runtime.FlowManagerModules;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.netflix.curator.framework.CuratorFramework;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleNodeFlowServiceHandlerTest {

  /**
   * A local cache of class based logger.
   */
  private static final Logger Log = LoggerFactory
    .getLogger(SingleNodeFlowServiceHandlerTest.class);

  /**
   * {@link InMemoryZookeeper} instance.
   */
  private static InMemoryZookeeper zookeeper = null;

  /**
   * In Memory zookeeper connection string.
   */
  private static String zkEnsemble = null;

  /**
   * Instance of configuration.
   */
  private static CConfiguration conf = null;

  /**
   * Instance of {@link CuratorFramework}.
   */
  private static CuratorFramework client = null;

  /**
   * Reference to FAR file used for testing.
   */
  private static File far = null;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // The server must exist before its connection string is read, because the configuration and
    // the Curator client both use that string.
    zookeeper = new InMemoryZookeeper();
    zkEnsemble = zookeeper.getConnectionString();
    conf = CConfiguration.create();
    conf.set("zookeeper.quorum", zkEnsemble);
    // Built once per class; the flow test takes the registered name, size and modification time
    // from this file.
    far = FARForTest.Simple("SingleNodeFlowServiceHandlerTest",
                            "Simple.MyFlow");
    // The client is shared by both handlers in the flow test and is closed first in afterClass.
    client = ZookeeperClientProvider.getClient(zkEnsemble, 1000);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // The client is closed while its server is still running; closeQuietly also accepts a null
    // client and swallows IOException.
    Closeables.closeQuietly(client);
    if(zookeeper != null) {
      // The ensemble string is cleared only when a server was created.
      Closeables.closeQuietly(zookeeper);
      zkEnsemble = null;
    }
  }

  @Test
  @Ignore
  public void testBasicInMemoryFlowRunner() throws Exception {
    Log.info("Zookeeper ensemble : " + zkEnsemble);
    // Storage works over the local file system chosen from conf, and the executor comes from a
    // fresh in-memory data fabric injector; that same executor instance is later passed to the
    // flow handler, so both handlers share it.
    Storage storage = new Storage(Storage.localFileSystem(conf), conf);
    OperationExecutor executor =
      Guice.createInjector(new DataFabricModules().getInMemoryModules()).getInstance(OperationExecutor.class);
    FARServiceHandler sh = new FARServiceHandler(client, storage, executor, conf);
    // The resource is registered under "demo" with the FAR's file name, its length cast to int and
    // its last-modified time; REGISTERED is expected before any bytes arrive.
    ResourceInfo info = new ResourceInfo("demo", null, far.getName(), (int)far.length(),
                                         far.lastModified());
    ResourceIdentifier id = sh.registerResource(info);
    Assert.assertNotNull(id);
    ResourceStatus status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.REGISTERED);
    // Reads the FAR in 102400-byte chunks; read() returns an empty array at end of file, which
    // ends the loop, and after every accepted chunk the status must be UPLOADING.
    BufferFileInputStream is = new BufferFileInputStream(far.getAbsolutePath(),
                                                         100*1024);
    while(true) {
      byte[] toSubmit = is.read();
      if(toSubmit.length == 0){ break; }
      sh.acceptChunk(id, ByteBuffer.wrap(toSubmit));
      status = sh.getResourceStatus(id);
      Assert.assertTrue(status.getCode() == ResourceStatus.UPLOADING);
    }
    is.close();

    // deploy returns while verification is still running, so the status is VERIFYING at once; the
    // test then waits 2000 ms and expects DEPLOYED, so verification must finish within that time.
    sh.deploy(id);
    status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.VERIFYING);
    Thread.sleep(2000);
    status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.DEPLOYED);

    // Uses the version returned by registerResource, so the identifier refers to the FAR just
    // deployed.
    FlowIdentifier flowIdentifier =
      new FlowIdentifier("demo", "personalization", "correct", id.getVersion());
    FlowServiceHandler handler =
      new InMemoryFlowServiceHandler(client, conf, executor);
    handler.start(flowIdentifier);
    // A second start of an already running flow must throw FlowServiceException.
    boolean exceptionThrown = false;
    try {
      handler.start(flowIdentifier);
    } catch (FlowServiceException e){
      // should throw exception
      exceptionThrown = true;
    }
    Assert.assertTrue(exceptionThrown);
    Thread.sleep(1000);
    handler.stop(flowIdentifier);

    // After stop, the same identifier must start again without an exception; it is then stopped so
    // no flow is left running.
    exceptionThrown = false;
    try {
      handler.start(flowIdentifier);
    } catch (FlowServiceException e){
      exceptionThrown = true;
    }
    Assert.assertFalse(exceptionThrown);
    Thread.sleep(1000);
    handler.stop(flowIdentifier);
  }

  @Test
  public void testInjectionOfModules() throws Exception {
    // Both in-memory module sets go into one injector; the test passes only if Guice can build
    // FlowManagerServer and the instance is non-null.
    Injector injectorInMemory = Guice.createInjector(
      new FlowManagerModules().getInMemoryModules(),
      new DataFabricModules().getInMemoryModules()
    );
    FlowManagerServer serverInMemory
      = injectorInMemory.getInstance(FlowManagerServer.class);
    Assert.assertNotNull(serverInMemory);
  }
}
