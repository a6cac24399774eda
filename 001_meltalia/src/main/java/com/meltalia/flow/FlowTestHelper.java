/*
 * Lets tests run a flow inside the JVM, deploy a jar through one shared FAR service handler,
 * capture what a flow client command prints, and poll for conditions. startFlow builds a
 * definition from a Flow and names its streams. It then wraps each flowlet in an in-memory runner,
 * and all of them share the cached thread pool held by the returned handle. stopFlow later stops
 * those runners and shuts that pool down. The FAR handler lives in static fields, so
 * getFARServiceHandler must be called before deploy, which uses the stored handler as it is.
 */
package com.meltalia.flow;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.service.Server;
import com.meltalia.common.service.ServerException;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.flow.common.BufferFileInputStream;
import com.meltalia.flow.common.ResourceStatus;
import com.meltalia.flow.common.StreamType;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.meltalia.flow.definition.api.FlowletDefinition;
import com.meltalia.flow.definition.impl.SpecifierFactory;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.meltalia.flow.flowlet.runner.FlowletRef;
import com.meltalia.flow.flowlet.runner.FlowletRunner;
import com.meltalia.flow.flowlet.runner.FlowletRunnerFactory;
import com.meltalia.flow.flowlet.runner.InMemoryFlowletRunner;
import com.meltalia.flow.manager.client.FlowClient;
import com.meltalia.flow.manager.server.internal.FARServiceHandler;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.server.internal.StreamNamerImpl;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Guice;
import com.netflix.curator.framework.CuratorFramework;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Assert;

/**
 * Runs flows in this JVM and deploys jars through a FAR service handler, for tests.
 */
public final class FlowTestHelper {
  /**
   * Shared by every caller in this JVM. It is replaced only when getFARServiceHandler receives a
   * different client, and deploy reads it without a null check.
   */
  private static FARServiceHandler farHandler;
  /**
   * The client that farHandler was built with. It is compared by reference to decide whether the
   * cached handler can be reused.
   */
  private static CuratorFramework farClient;

  /**
   * The runners of a flow started by startFlow.
   */
  public static final class TestFlowHandle {
    /**
     * Filled in flowlet order by startFlow, and stopFlow stops the runners in that same order.
     */
    private final List<FlowletRunner> runners = Lists.newArrayList();
    /**
     * Every runner's start receives this pool, and only stopFlow shuts it down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Set before any early return in startFlow, so stopFlow can pass the name to shutdownSystem
     * even after a failed start.
     */
    private String flow;
    /**
     * Becomes true only after every runner has been started. It stays false if stream naming fails
     * or a flowlet reference comes back null.
     */
    private boolean success;

    public boolean isSuccess() {
      return success;
    }
  }

  /**
   * Builds and names the flow, then starts one in-memory runner per flowlet.
   */
  @SuppressWarnings("unchecked")
  public static TestFlowHandle startFlow(Flow flow, CConfiguration conf, OperationExecutor executor)
    throws Exception {
    // The specifier from the factory is cast to a Builder to produce the definition. The cast is
    // unchecked, which is why the warning is suppressed.
    FlowSpecifier specifier = SpecifierFactory.newFlowSpecifier();
    flow.configure(specifier);
    FlowDefinition definition = ((Builder<FlowDefinition>) specifier).build();
    TestFlowHandle handle = new TestFlowHandle();
    handle.flow = definition.getMeta().getName();
    // Stream naming must succeed before the stream URIs are read below. If it fails, the handle is
    // returned with no runners and success set to false.
    if (!new StreamNamerImpl().name(definition)) {
      return handle;
    }
    // This changes the caller's configuration object, so single-node mode stays set on conf after
    // this call.
    conf.setBoolean("execution.mode.singlenode", true);
    // One run id is shared by every flowlet of this start.
    String runId = UUID.randomUUID().toString();
    for (FlowletDefinition flowlet : definition.getFlowlets()) {
      FlowletExecutionContext context = new FlowletExecutionContext(handle.flow, flowlet.getName(), false);
      Map<String, URI> in = Maps.newHashMap();
      Map<String, URI> out = Maps.newHashMap();
      // Sorts the flowlet's streams by type: IN entries go into the input map and every other type
      // into the output map, each keyed by stream name.
      for (Map.Entry<String, ImmutablePair<URI, StreamType>> e :
        definition.getFlowletStreams(flowlet.getName()).entrySet()) {
        (e.getValue().getSecond() == StreamType.IN ? in : out).put(e.getKey(), e.getValue().getFirst());
      }
      context.setInputStreamURIs(in);
      context.setOutputStreamURIs(out);
      context.setRunId(runId);
      context.setOperationExecutor(executor);
      context.setConfiguration(conf);
      // The flowlet counts as a source when its class is SourceFlowlet or a subtype of it.
      context.setSource(SourceFlowlet.class.isAssignableFrom(flowlet.getClazz()));
      // The account is fixed to "demo" and the version to 1.
      context.setFlowIdentifier(new FlowIdentifier("demo", definition.getMeta().getApp(), handle.flow, 1));
      // newInstance needs an accessible no-argument constructor on the flowlet class.
      FlowletRef ref = FlowletRunnerFactory.createFlowletReference(flowlet.getClazz().newInstance(), context);
      // A null reference ends the start. Runners created so far stay in the handle but are never
      // started, and success stays false.
      if (ref == null) {
        return handle;
      }
      handle.runners.add(new InMemoryFlowletRunner(ref, context));
    }
    // Runners start only after all of them were created, so an early return above never leaves
    // part of the flow running.
    for (FlowletRunner runner : handle.runners) {
      runner.start(handle.pool);
    }
    handle.success = true;
    return handle;
  }

  /**
   * @return true when every runner of the flow has stopped.
   */
  public static boolean stopFlow(TestFlowHandle handle) {
    // Every runner is asked to stop even if an earlier one failed to. The &= keeps the result
    // false once any runner reports that it has not stopped.
    boolean stopped = true;
    for (FlowletRunner runner : handle.runners) {
      runner.stop("Test flow stopped.");
      stopped &= runner.isStopped();
    }
    // shutdown stops new tasks from being accepted but does not wait for running ones to finish.
    handle.pool.shutdown();
    FlowletRunnerFactory.shutdownSystem(handle.flow);
    return stopped;
  }

  /**
   * Returns the handler that deploy uses, made anew for a new client, with an in-memory fabric.
   */
  public static synchronized FARServiceHandler getFARServiceHandler(CuratorFramework client, CConfiguration conf)
    throws Exception {
    // This is a reference check. The same client object gets the cached handler back. A different
    // one stops the old handler and builds a new one with its own in-memory executor and local
    // storage.
    if (farClient != client) {
      if (farHandler != null) {
        farHandler.stop("Test uses another ZooKeeper client.");
      }
      OperationExecutor opex = Guice.createInjector(new DataFabricModules().getInMemoryModules())
        .getInstance(OperationExecutor.class);
      farHandler = new FARServiceHandler(client, new Storage(Storage.localFileSystem(conf), conf), opex, conf);
      farClient = client;
    }
    return farHandler;
  }

  /**
   * Uploads the jar (account "demo", no application) and waits up to 10 s for its verification.
   */
  public static ResourceIdentifier deploy(File jar) throws Exception {
    // The file length is cast to int, so a length above Integer.MAX_VALUE wraps.
    ResourceIdentifier id = farHandler.registerResource(
      new ResourceInfo("demo", null, jar.getName(), (int) jar.length(), jar.lastModified()));
    // The buffer size is 100 * 1024 = 102400 bytes. The loop below sends each chunk and ends when
    // read returns an empty array.
    BufferFileInputStream is = new BufferFileInputStream(jar.getAbsolutePath(), 100 * 1024);
    for (byte[] chunk = is.read(); chunk.length > 0; chunk = is.read()) {
      farHandler.acceptChunk(id, ByteBuffer.wrap(chunk));
    }
    farHandler.deploy(id);
    // Polls at most 100 times with 100 ms sleeps, about 10 s in all. The id is returned whatever
    // the final status is, so callers must check it themselves.
    for (int i = 0; i < 100 && farHandler.getResourceStatus(id).getCode() == ResourceStatus.VERIFYING; i++) {
      Thread.sleep(100);
    }
    return id;
  }

  /**
   * Runs one flow client command with its standard output caught in out (cleared first).
   */
  public static boolean runClient(CConfiguration conf, ByteArrayOutputStream out, String... args) {
    // Saved before redirecting, so the finally block restores it even when doMain throws.
    PrintStream stdout = System.out;
    // Clearing the buffer first means it holds only this command's output.
    out.reset();
    // Autoflush pushes each println into out straight away. System.out is global, so anything
    // other threads print during the call lands in out too.
    System.setOut(new PrintStream(out, true));
    try {
      return new FlowClient(conf).doMain(args);
    } finally {
      System.setOut(stdout);
    }
  }

  /**
   * Builds one property element of a configuration XML file. The name and value are inserted
   * without escaping.
   */
  public static String property(String name, Object value) {
    return "<property><name>" + name + "</name><value>" + value + "</value></property>";
  }

  /**
   * Starts the server, given ZooKeeper at the connection string, on a port that is already taken;
   * the start must fail with ServerException.
   */
  public static void assertStartFailsOnAPortInUse(Server server, String zookeeper, String portKey)
    throws Exception {
    // Port 0 lets the system pick a free port, and this socket then holds it, so the server cannot
    // bind there.
    ServerSocket taken = new ServerSocket(0);
    CConfiguration conf = CConfiguration.create();
    conf.set("zookeeper.quorum", zookeeper);
    conf.set(portKey, String.valueOf(taken.getLocalPort()));
    try {
      server.start(new String[0], conf);
      // Reached only if start returns normally. Exceptions other than ServerException propagate
      // and fail the caller.
      Assert.fail();
    } catch (ServerException e) {
      // expected
    } finally {
      // Releases the port whether the assertion passed or not.
      taken.close();
    }
  }

  /**
   * Polls the condition until it holds; a condition that throws has not held yet.
   */
  public static void await(String what, int seconds, Callable<Boolean> condition) throws Exception {
    // Deadline in milliseconds. Using the 1000L long avoids int overflow for large second counts.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (true) {
      try {
        // A false result and a thrown exception count the same: the condition is tried again after
        // the delay.
        if (condition.call()) {
          return;
        }
      } catch (Exception e) {
        // not there yet
      }
      // Checked only after a failed attempt, so the condition always runs at least once, even with
      // seconds 0. The last attempt can fall up to 250 ms past the deadline.
      Assert.assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(250);
    }
  }
}
