/*
 * Tests ResourceManager against one in-memory ZooKeeper that lives for the whole class, with a
 * fresh Curator client opened before and closed after each test. That ZooKeeper state persists
 * between tests, so each test works under its own resource name (A, C, B, X) to keep per-name
 * version counters from interfering. testRegistration expects version 1 for X, which holds only
 * while no other test takes a version for X. The tests cover registration, status updates and
 * version numbering.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.flow.common.ResourceManager;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ResourceManagerTest {
  private static InMemoryZookeeper zk;
  static {
    try {
      zk = new InMemoryZookeeper();
    } catch (InterruptedException e) {
      throw new ExceptionInInitializerError(e);
    } catch (IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private CuratorFramework client;
  private final CConfiguration configuration = CConfiguration.create();

  @Before
  public void setUp() throws Exception {
    client = ZookeeperClientProvider.getClient(zk.getConnectionString(), 2);
    // Polls every 10 ms until the client reports started. The check i++ > 10 first passes at i =
    // 11, so the loop gives up after the twelfth sleep, about 120 ms, and the test proceeds even
    // if the client never started. An interrupt is only printed, and polling continues.
    int i = 0;
    while( !client.isStarted() ) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      if ( i++ > 10 )
        break;
    }
  }

  @After
  public void tearDown() {
    Closeables.closeQuietly(client);
  }

  @AfterClass
  public static void afterClass() {
    Closeables.closeQuietly(zk);
  }

  @Test
  public void testRegistrationProcess() throws Exception {
    ResourceManager rm = new ResourceManager(configuration, client);
    // The returned version is discarded; the identifier below uses version 1 directly.
    rm.getNextAvailableVersion("A");

    Path path = new Path("/tmp/test.jar");
    ResourceIdentifier id = new ResourceIdentifier("demo", null, "A", 1);
    ResourceStatus status = rm.getResourceStatus(id);
    // Before register the status code is NOT_FOUND, and after register any other code is accepted.
    Assert.assertTrue(status.getCode() == ResourceStatus.NOT_FOUND);
    rm.register(new ResourceRegInfo(id, new ResourceInfo("demo", null, "A",1, 1L), path));
    status = rm.getResourceStatus(id);

    Assert.assertFalse(status.getCode() == ResourceStatus.NOT_FOUND);
    // Statuses are set in an arbitrary order, including DEPLOYED after VERIFICATION_FAILURE. Each
    // read must return the code just written.
    rm.setResourceStatus(id, ResourceStatus.newStatus(ResourceStatus.UPLOADING));
    status = rm.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.UPLOADING);

    rm.setResourceStatus(id, ResourceStatus.newStatus(ResourceStatus.VERIFYING));
    status = rm.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.VERIFYING);

    rm.setResourceStatus(id, ResourceStatus.newStatus(ResourceStatus.VERIFICATION_FAILURE));
    status = rm.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.VERIFICATION_FAILURE);

    rm.setResourceStatus(id, ResourceStatus.newStatus(ResourceStatus.DEPLOYED));
    status = rm.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.DEPLOYED);

    rm.setResourceStatus(id, ResourceStatus.newStatus(ResourceStatus.UNDEPLOY));
    status = rm.getResourceStatus(id);
    Assert.assertTrue(status.getCode() == ResourceStatus.UNDEPLOY);
  }

  @Test
  public void testNextAvailableVersionSimple() throws Exception {
    ResourceManager rm = new ResourceManager(configuration, client);
    int v = -1 ;
    // One hundred calls on a fresh name ending at 100 shows that numbering starts at 1 and grows
    // by one per call. Name B then starts its own count at 1, then 2.
    for ( int i = 0; i < 100; ++i ) {
      v = rm.getNextAvailableVersion("C");
    }
    Assert.assertTrue(v == 100);
    int i = rm.getNextAvailableVersion("B");
    Assert.assertTrue(i==1);
    i = rm.getNextAvailableVersion("B");
    Assert.assertTrue(i==2);
  }

  @Test
  public void testRegistration() throws Exception {
    ResourceInfo info =  new ResourceInfo();
    info.setFilename("simple.jar");
    // Modification time in whole seconds.
    info.setModtime(System.currentTimeMillis()/1000);
    info.setSize(1);
    Storage storage = new Storage(new RawLocalFileSystem(), configuration);

    String id = "X";
    ResourceManager rm = new ResourceManager(configuration, client);
    int version = rm.getNextAvailableVersion(id);
    ResourceIdentifier identifier = new ResourceIdentifier("demo", null, id, version);
    // The jar path comes from Storage.getNewFileName. The assertion below recomputes it from the
    // same filename and identifier, so the check relies on equal inputs giving an equal path.
    ResourceRegInfo regInfo = new ResourceRegInfo(identifier, info,
                                                  storage.getNewFileName(info.getFilename(), identifier));
    boolean status = rm.register(regInfo);
    Assert.assertTrue(status);

    ResourceRegInfo regInfoRetrieved = rm.getResourceRegInfo(identifier);
    Assert.assertTrue(regInfoRetrieved.getResourceIdenitifier().getVersion() == 1);
    Assert.assertTrue(regInfoRetrieved.getResourceIdenitifier().getResource().equals("X"));
    Assert.assertTrue(regInfoRetrieved.getJarPath().equals(storage.getNewFileName(info.getFilename(), identifier)));
  }
}
