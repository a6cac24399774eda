/*
 * Exercises FAR service jobs through FARServiceImpl, which wraps one handler built over the
 * class's ZooKeeper client, an in-memory executor and local storage under a temporary directory.
 * All tests share one token, jar and handler. Deployed flows are checked both by their ZooKeeper
 * version and in the metadata service. Promotion starts a second single-node server as the cloud
 * side, on the same ZooKeeper and the same storage directories.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.Write;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.FlowTestHelper;
import com.meltalia.flow.InMemoryZookeeperBaseTest;
import com.meltalia.flow.common.FlowZKHandler;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.server.internal.AuthorizationServiceHandler;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.FARServiceImpl;
import com.meltalia.flow.manager.server.internal.FARSingleNodeServer;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.DelegationToken;
import com.meltalia.flow.manager.stubs.FARServiceException;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.meltalia.metadata.MetadataService;
import com.meltalia.metadata.thrift.Account;
import com.meltalia.metadata.thrift.Dataset;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.google.inject.Guice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FAR jobs: promote, remove, removeAll, reset, and the checks of upload and verification.
 */
public class FARServiceJobsTest extends InMemoryZookeeperBaseTest {
  /**
   * Account under which every resource and flow here is registered. The token itself is issued for
   * "demo".
   */
  private static final String ACCOUNT = "farjobs";
  private static final AuthorizationServiceHandler AUTH = new AuthorizationServiceHandler();
  private static DelegationToken token;
  private static OperationExecutor opex;
  private static FARServiceHandler handler;
  private static FARServiceImpl far;
  private static File jar;
  private static File dir;

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Holds the remote and local resource directories and is deleted in afterClass.
    dir = Files.createTempDir();
    // Set before the handler is built, because the handler and its Storage receive this
    // configuration.
    setDirs(configuration);
    opex = Guice.createInjector(new DataFabricModules().getInMemoryModules()).getInstance(OperationExecutor.class);
    handler = new FARServiceHandler(client, new Storage(Storage.localFileSystem(configuration), configuration),
                                    opex, configuration);
    far = new FARServiceImpl(handler);
    token = AUTH.authenticate("demo", "demo");
    jar = FARForTest.Simple("FARServiceJobsTest", "Simple.MyFlow");
  }

  @AfterClass
  public static void afterClass() {
    handler.stop("Test done.");
    FileUtils.deleteQuietly(dir);
  }

  /**
   * Both directories sit under dir, so deleting dir removes every uploaded file. The promote test
   * points the cloud server at these same paths.
   */
  private static void setDirs(CConfiguration conf) {
    conf.set("resource.manager.remote.dir", dir + "/remote");
    conf.set("resource.manager.local.dir", dir + "/local");
  }

  private static FlowIdentifier flow() {
    // Version -1 is used for every lookup and removal in this class.
    return new FlowIdentifier(ACCOUNT, "personalization", "correct", -1);
  }

  /**
   * Uploads the jar in one chunk and waits for its verification; returns the final status code.
   */
  private static int deploy(File file) throws Exception {
    // Sends the whole file in one chunk.
    ResourceIdentifier id = far.init(token, new ResourceInfo(ACCOUNT, null, file.getName(), (int) file.length(),
                                                             file.lastModified()));
    far.chunk(token, id, ByteBuffer.wrap(Files.toByteArray(file)));
    far.deploy(token, id);
    // Polls at most 100 times with 100 ms sleeps. The status is then read once more and returned,
    // even if it is still VERIFYING.
    for (int i = 0; i < 100 && far.status(token, id).getOverall() == ResourceStatus.VERIFYING; i++) {
      Thread.sleep(100);
    }
    return far.status(token, id).getOverall();
  }

  private static int version() {
    // assertRemoved expects -1 here once the flow is gone.
    return new FlowZKHandler(configuration, client).getVersion(flow());
  }

  private static void assertRemoved() throws Exception {
    Assert.assertEquals(-1, version());
    Assert.assertFalse(new MetadataService(opex).getFlow(ACCOUNT, "personalization", "correct").isExists());
  }

  @Test
  public void testRenewedTokenIsAccepted() throws Exception {
    ResourceIdentifier unknown = new ResourceIdentifier(ACCOUNT, null, "unknown", 1);
    // An unknown resource gives NOT_FOUND instead of an error, which means the renewed token
    // passed the check.
    Assert.assertEquals(ResourceStatus.NOT_FOUND, far.status(AUTH.renew(token), unknown).getOverall());
  }

  @Test
  public void testRemove() throws Exception {
    Assert.assertEquals(ResourceStatus.DEPLOYED, deploy(jar));
    // Deploying registers the flow in metadata, and remove must clear that entry.
    Assert.assertTrue(new MetadataService(opex).getFlow(ACCOUNT, "personalization", "correct").isExists());
    far.remove(token, flow());
    assertRemoved();
  }

  @Test
  public void testRemoveAll() throws Exception {
    Assert.assertEquals(ResourceStatus.DEPLOYED, deploy(jar));
    far.removeAll(token, ACCOUNT);
    assertRemoved();
  }

  @Test
  public void testResetWipesFlowsAndData() throws Exception {
    Assert.assertEquals(ResourceStatus.DEPLOYED, deploy(jar));
    // Writes a key in the account's context so the test can show that reset clears data as well as
    // flows.
    opex.execute(new OperationContext(ACCOUNT), ImmutableList.<WriteOperation>of(new Write("k".getBytes(), "v".getBytes())));
    far.reset(token, ACCOUNT);
    assertRemoved();
    Assert.assertTrue(opex.execute(new OperationContext(ACCOUNT), new ReadKey("k".getBytes())).isEmpty());
  }

  @Test
  public void testPromoteDeploysToTheCloudService() throws Exception {
    Assert.assertEquals(ResourceStatus.DEPLOYED, deploy(jar));
    // The version before promotion, which promote must raise.
    int before = version();
    CConfiguration cloudConf = CConfiguration.create();
    setDirs(cloudConf);
    cloudConf.set("zookeeper.quorum", getConnectionString());
    // The cloud server gets a free port. The shared configuration is then given that port as the
    // cloud port, and that setting remains for the rest of the class.
    cloudConf.set("resource.manager.server.port", String.valueOf(PortDetector.findFreePort()));
    configuration.set("resource.manager.cloud.port", cloudConf.get("resource.manager.server.port"));
    // Has its own in-memory executor, separate from opex.
    FARSingleNodeServer cloud = new FARSingleNodeServer(
      Guice.createInjector(new DataFabricModules().getInMemoryModules()).getInstance(OperationExecutor.class));
    cloud.start(new String[0], cloudConf);
    try {
      Assert.assertTrue(far.promote(token, flow()));
      // Both servers use the same ZooKeeper, so the local client can see the version written by
      // the promotion.
      Assert.assertTrue(version() > before);
    } finally {
      // Stopped in finally so its port is freed even when promote fails.
      cloud.stop(true);
    }
  }

  @Test
  public void testStartOnAPortInUseFails() throws Exception {
    FlowTestHelper.assertStartFailsOnAPortInUse(new FARSingleNodeServer(opex), getConnectionString(),
                                                "resource.manager.server.port");
  }

  @Test
  public void testNullChunkIsRefused() throws Exception {
    // Registered with size 1, and no bytes are ever sent.
    ResourceIdentifier id = handler.registerResource(new ResourceInfo(ACCOUNT, null, "nullchunk.jar", 1, 1L));
    try {
      // A null buffer must raise FARServiceException with a message starting with the text checked
      // below.
      handler.acceptChunk(id, null);
      Assert.fail();
    } catch (FARServiceException e) {
      Assert.assertTrue(e.getMessage().startsWith("Received null chunk."));
    }
  }

  @Test
  public void testDatasetOfAnotherTypeFailsAndRollsBack() throws Exception {
    // A dataset named counts of type "other" is registered before the deploy, and the deploy is
    // expected to fail verification.
    Dataset counts = new Dataset("counts");
    counts.setName("counts");
    counts.setType("other");
    Assert.assertTrue(new MetadataService(opex).assertDataset(new Account(ACCOUNT), counts));
    File datasetJar = FARForTest.createFAR("FARServiceJobsTestDataset", "Simple", "Simple.DatasetFlow",
      new String[] { "Simple/DatasetFlow.java", "Simple/SimpleSourceFlowlet.java",
                     "Simple/SimpleComputeFlowlet.java", "Simple/SimpleSinkFlowlet.java" });
    Assert.assertEquals(ResourceStatus.VERIFICATION_FAILURE, deploy(datasetJar));
    FlowIdentifier withDataset = new FlowIdentifier(ACCOUNT, "personalization", "withdataset", -1);
    // The failed deploy leaves no version for this flow in ZooKeeper.
    Assert.assertEquals(-1, new FlowZKHandler(configuration, client).getVersion(withDataset));
    File queryJar = FARForTest.createFAR("FARServiceJobsTestDatasetQuery", "Query", "Query.DatasetQuery",
                                         new String[] { "Query/DatasetQuery.java" });
    // The query jar built from Query/DatasetQuery.java must also fail verification.
    Assert.assertEquals(ResourceStatus.VERIFICATION_FAILURE, deploy(queryJar));
  }

  @Test
  public void testJarWithoutMainClassFailsVerification() throws Exception {
    File noMain = new File(dir, "NoMainClass.jar");
    // The manifest has only a version attribute and the jar has no entries, so no main class is
    // declared.
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    new JarOutputStream(new FileOutputStream(noMain), manifest).close();
    Assert.assertEquals(ResourceStatus.VERIFICATION_FAILURE, deploy(noMain));
  }
}
