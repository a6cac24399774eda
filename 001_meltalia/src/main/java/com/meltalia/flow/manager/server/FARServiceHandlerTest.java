/*
 * Drives FARServiceHandler through registration, chunked upload and deployment of a flow archive,
 * using a fresh in-memory ZooKeeper for each test. The archive is built once for the class, and
 * one static operation executor is shared by all tests. Each test gets its own Curator client,
 * which is closed afterwards. The upload test checks the status code after every step: REGISTERED
 * after registration, UPLOADING after each chunk, VERIFYING after deploy, and DEPLOYED after a
 * wait.
 */
package com.meltalia.flow.manager.server;

import akka.actor.ActorSystem;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.common.BufferFileInputStream;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.io.Closeables;
import com.google.inject.Guice;
import com.netflix.curator.framework.CuratorFramework;

import java.io.File;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.RawLocalFileSystem;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests {@code FARServiceHandler} class.
 */
public class FARServiceHandlerTest {

  InMemoryZookeeper zk;
  CuratorFramework client;
  ActorSystem system;
  static File simpleFar;
  /**
   * Created once from the in-memory data fabric modules when the class loads, so every handler in
   * every test shares this executor.
   */
  static final OperationExecutor opex =
    Guice.createInjector(new DataFabricModules().getInMemoryModules()).getInstance(OperationExecutor.class);

  @BeforeClass
  public static void beforeClass() throws Exception {
    simpleFar = FARForTest.Simple("FARServiceHandlerTest", "Simple.MyFlow");
  }  
  
  @Before
  public void setUp() throws Exception {
    zk = new InMemoryZookeeper();
    // The client is bound to the connection string of the ZooKeeper created just above, so each
    // test talks to its own in-memory instance.
    client = ZookeeperClientProvider.getClient(zk.getConnectionString(), 2, 10);
  }

  @After
  public void tearDown() throws Exception {
    if(client != null) {
      Closeables.closeQuietly(client);
    }
  }

  @Test
  public void testRegisterResource() throws Exception {
    CConfiguration conf = CConfiguration.create();
    Storage storage = new Storage(new RawLocalFileSystem(), conf);
    FARServiceHandler sh = new FARServiceHandler(client, storage, opex, conf);
    ResourceIdentifier id1 = sh.registerResource(new ResourceInfo("demo", null, "A", 1, 10L));
    Assert.assertNotNull(id1);
    // Registering the same resource info a second time still yields a non-null identifier.
    ResourceIdentifier id2 = sh.registerResource(new ResourceInfo("demo", null, "A", 1, 10L));
    Assert.assertNotNull(id2);
  }
  
  @Test
  public void testSingleClient() throws Exception {
    CConfiguration conf = CConfiguration.create();
    Storage storage = new Storage(Storage.localFileSystem(conf), conf);
    FARServiceHandler sh = new FARServiceHandler(client, storage, opex, conf);

    // The file length is cast to int, and the file's modification time is passed as the last field
    // of the resource info.
    ResourceInfo info = new ResourceInfo("demo", null, simpleFar.getName(),
          (int)simpleFar.length(), simpleFar.lastModified());
    ResourceIdentifier id = sh.registerResource(info);
    Assert.assertNotNull(id);

    ResourceStatus status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.REGISTERED);

    // Chunks are read with a buffer of 100*1024 = 102400 bytes. The loop stops when read returns
    // an empty array, and the status must read UPLOADING after every accepted chunk.
    BufferFileInputStream is =
      new BufferFileInputStream(simpleFar.getAbsolutePath(), 100*1024);
    byte[] toSubmit;
    while(true) {
      toSubmit = is.read();
      if(toSubmit.length == 0) {
        break;
      }
      sh.acceptChunk(id, ByteBuffer.wrap(toSubmit));
      status = sh.getResourceStatus(id);
      Assert.assertTrue(status.getCode() == ResourceStatus.UPLOADING);
    }
    is.close();
    sh.deploy(id);

    status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.VERIFYING);
    // Sleep for a while so that deploy thread would deploy the app.
    Thread.sleep(2000);
    status = sh.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.DEPLOYED);
  }
}
