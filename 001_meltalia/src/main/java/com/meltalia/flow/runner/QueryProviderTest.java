/*
 * Sets up its own in-memory ZooKeeper, executor and FAR handler, and deploys the jar under
 * application "tools". It marks the identifier as a QUERY before starting it. The port comes from
 * the single "query.echo" discovery instance. Each HTTP reply is folded into one string, so one
 * assert can check status, content type and body. After stop, discovery must list no instance, and
 * binding the port again must succeed.
 */
package com.meltalia.flow.runner;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.discovery.ServiceDiscoveryClient;
import com.meltalia.common.discovery.ServicePayload;
import com.meltalia.common.zookeeper.InMemoryZookeeper;
import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.FARForTest;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.InMemoryFlowServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.x.discovery.ServiceInstance;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Deploys the query provider Query/EchoQuery, starts it through the in-memory flow service, calls
 * it over HTTP at the address found in discovery and stops it.
 */
public class QueryProviderTest {

  /**
   * For codes of 400 and up the body is read from the error stream, because getInputStream throws
   * for those. A null error stream gives an empty body.
   */
  private static String get(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    int code = connection.getResponseCode();
    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    return code + " " + connection.getContentType() + " "
      + (in == null ? "" : new String(ByteStreams.toByteArray(in), Charsets.UTF_8));
  }

  @Test(timeout = 60000)
  public void testQueryProviderOverHttp() throws Exception {
    InMemoryZookeeper zookeeper = new InMemoryZookeeper();
    CConfiguration conf = CConfiguration.create();
    conf.set("zookeeper.quorum", zookeeper.getConnectionString());
    CuratorFramework client = ZookeeperClientProvider.getClient(zookeeper.getConnectionString(), 1000);
    OperationExecutor opex = Guice.createInjector(new DataFabricModules().getInMemoryModules())
      .getInstance(OperationExecutor.class);
    FARServiceHandler far = new FARServiceHandler(client, new Storage(Storage.localFileSystem(conf), conf), opex, conf);

    File jar = FARForTest.createFAR("QueryProviderTest", "Query", "Query.EchoQuery",
                                    new String[] {"Query/EchoQuery.java"});
    ResourceIdentifier resource = far.registerResource(
      new ResourceInfo("demo", "tools", jar.getName(), (int) jar.length(), jar.lastModified()));
    far.acceptChunk(resource, ByteBuffer.wrap(Files.toByteArray(jar)));
    far.deploy(resource);
    // Has no bound of its own; the 60 s test timeout ends it if verification never finishes.
    while (far.getResourceStatus(resource).getCode() == ResourceStatus.VERIFYING) {
      Thread.sleep(100);
    }
    Assert.assertEquals(ResourceStatus.DEPLOYED, far.getResourceStatus(resource).getCode());

    InMemoryFlowServiceHandler flows = new InMemoryFlowServiceHandler(client, conf, opex);
    FlowIdentifier id = new FlowIdentifier("demo", "tools", "echo", -1);
    // Without this type the identifier would be started as a flow.
    id.setType(EntityType.QUERY);
    flows.start(id);

    ServiceDiscoveryClient discovery = new ServiceDiscoveryClient(zookeeper.getConnectionString());
    // Exactly one instance must be registered by the start.
    List<ServiceInstance<ServicePayload>> instances = discovery.getServiceProvider("query.echo").getInstances();
    Assert.assertEquals(1, instances.size());
    int port = instances.get(0).getPort();
    String base = "http://" + instances.get(0).getAddress() + ":" + port + "/echo";

    String answer = get(base + "/say?text=hi");
    // Checks the JSON content type and the exact echoed body for the text hi.
    Assert.assertTrue(answer, answer.startsWith("200 application/json") && answer.endsWith(" {\"said\":\"hi\"}"));
    // A percent-encoded multi-byte argument, for which only status and content type are checked.
    answer = get(base + "/say?text=h%C3%A9");
    Assert.assertTrue(answer, answer.startsWith("200 application/json"));
    // The base path names no method and must give 404.
    answer = get(base);
    Assert.assertTrue(answer, answer.startsWith("404 ") && answer.contains("Method for echo not found in URI"));
    answer = get(base + "/fail");
    Assert.assertTrue(answer, answer.startsWith("500 ") && answer.endsWith(" {\"error\":\"No method fail\"}"));
    // The sleep method must run past the provider's time limit, which is reported as a 500.
    answer = get(base + "/sleep");
    Assert.assertTrue(answer, answer.startsWith("500 ") && answer.contains("provider Query.EchoQuery timed out"));

    flows.stop(id);
    // Unbounded wait, ended only by the test timeout.
    while (!"STOPPED".equals(flows.status(id).getStatus())) {
      Thread.sleep(100);
    }
    Assert.assertTrue(discovery.getServiceProvider("query.echo").getInstances().isEmpty());
    // Binding the port shows the provider released its socket, and it throws if the port is still
    // held.
    new ServerSocket(port).close();

    // Skipped if any assertion above fails, since none of this is in a finally block.
    discovery.close();
    far.stop("Test done.");
    zookeeper.close();
  }
}
