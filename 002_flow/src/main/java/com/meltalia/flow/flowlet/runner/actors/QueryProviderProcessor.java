package com.meltalia.flow.flowlet.runner.actors;

import com.meltalia.api.common.LogDispatcher;
import com.meltalia.api.common.LogTag;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.query.QueryProvider;
import com.meltalia.api.query.QueryProviderContentType;
import com.meltalia.api.query.QueryProviderContext;
import com.meltalia.api.query.QueryProviderResponse;
import com.meltalia.api.query.QuerySpecifier;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.discovery.ServiceDiscoveryClient;
import com.meltalia.common.discovery.ServicePayload;
import com.meltalia.common.logging.FlumeLogDispatcher;
import com.meltalia.common.logging.LocalLogDispatcher;
import com.meltalia.common.metrics.OverlordMetricsReporter;
import com.meltalia.common.utils.PortDetector;
import com.meltalia.flow.common.FlowLogTag;
import com.meltalia.flow.definition.api.QueryDefinition;
import com.meltalia.flow.definition.impl.QuerySpecifierImpl;
import com.meltalia.flow.flowlet.internal.QueryProviderContextImpl;
import com.meltalia.flow.flowlet.runner.FlowletExecutionContext;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is responsible for initializing, running and destroying the instance of
 * {@link QueryProvider}
 */
public class QueryProviderProcessor {
  private static Logger Log = LoggerFactory.getLogger(QueryProviderProcessor.class);

  /** QueryProvider instance that is managed */
  private final QueryProvider provider;

  /** Context under which the process runs */
  private final FlowletExecutionContext cxt;

  /** Executor service through which the query provider is executed */
  private ExecutorService executor = Executors.newCachedThreadPool();

  /** Reference to the discovery client that updates discovery */
  private ServiceDiscoveryClient client;

  /** Name of the service as seen in properties of the provider */
  private String serviceName;

  /** Content type of the query provider implementation */
  private QueryProviderContentType contentType;

  /** Class name of the query provider implementation */
  private String klassName;

  /** Port on which the query provider implementation runs on */
  private int port = -1;

  /** Embedded Jetty server reference */
  private Server server;

  /** URI prefix for registration */
  private String baseTarget;

  /**
   * This boolean variable determines if the query provider has been
   * started or not. The call is end-to-end when this completely starts,
   * which includes the process of discovery.
   */
  private boolean isStarted = false;

  private QueryProviderContextImpl queryProviderContext;


  /**
   * Creates an instance of the QueryProviderProcessor.
   * {@link #start()} has to be invoked before it serves queries.
   *
   * @param provider to be managed.
   * @param cxt flowlet execution context that provide details of flow and other information.
   */
  public QueryProviderProcessor(QueryProvider provider, FlowletExecutionContext cxt) {
    this.provider = provider;
    this.cxt = cxt;

  }


  /**
   * Instantiates a QueryProviderContextImpl
   *
   * @return the lazily created query provider context.
   */
  public final QueryProviderContextImpl getQueryProviderContext() {
    // Built once and reused; start() and later callers share the same context, dispatcher and log
    // tag.
    if (queryProviderContext == null) {
      OperationContext opContext
        = new OperationContext(cxt.getFlowIdentifier().getAccountId(),
                               cxt.getFlowIdentifier().getApplicationId());
      LogTag tag = new FlowLogTag(cxt.getFlowIdentifier().getAccountId(),
                                  cxt.getFlowIdentifier().getApplicationId(),
                                  cxt.getFlowIdentifier().getFlowId(),
                                  cxt.getRunId());
      LogDispatcher dispatcher;
      // Single-node mode logs locally; any other setting, including a missing key, sends logs
      // through Flume.
      if (cxt.getConfiguration().getBoolean("execution.mode.singlenode", false)) {
        dispatcher = new LocalLogDispatcher(cxt.getConfiguration());
      } else {
        dispatcher = new FlumeLogDispatcher(cxt.getConfiguration());
      }
      queryProviderContext = new QueryProviderContextImpl(cxt.getOperationExecutor(),
                                                          opContext,
                                                          cxt.getInstanceId(),
                                                          tag, dispatcher, cxt.getUserMetrics());
    }
    return queryProviderContext;
  }

  /**
   * Starts the processing of the embedded <tt>QueryProvider</tt>
   *
   * <p>
   *   Starts initialize the processor, allows the QueryProvider to initialize itself
   *   by calling the appropriate initialize method. It allows registration of services
   *   through an internal Jetty server and once that is started it registers the
   *   URI call-back for this QueryProvider with Zookeeper-based discovery service.
   * </p>
   *
   * @throws Exception
   */
  public void start() throws Exception {
    QueryProviderContext queryProviderContext = getQueryProviderContext();
    // A failure to set the context is only logged, so configure and initialize still run without
    // it.
    try {
      provider.setQueryProviderContext(queryProviderContext);
    } catch (Exception e) {
      Log.warn("Error during initialization of flowlet. Reason : {}", e.getMessage());
    }

    // Detect a free port on which we will be starting Jetty server.
    port = PortDetector.findFreePort();

    // Get a handle to the query spec for this query.
    QueryDefinition definition = null;
    QuerySpecifier specifier = new QuerySpecifierImpl();
    provider.configure(specifier);
    // The cast relies on QuerySpecifierImpl also being a Builder of QueryDefinition.
    Builder<QueryDefinition> queryDefinitionBuilder = (Builder<QueryDefinition>)specifier;
    definition = queryDefinitionBuilder.build();

    // Initialize the query provider
    provider.initialize();

    // Save all the interesting aspects of the definition
    serviceName = definition.getServiceName();
    contentType = definition.getContentType();
    klassName = definition.getQueryProvider();

    // Create the discovery process
    client = new ServiceDiscoveryClient(cxt.getConfiguration().get("zookeeper.quorum"));
    baseTarget = String.format("/v1/query/%s", serviceName);

    // Create an embedded Jetty server on the free port and start it.
    this.server = new Server(port);
    // The definition's process timeout bounds how long each request waits for the provider.
    this.server.setHandler(new GenericRequestHandler(definition.getProcessTimeout()));
    this.server.setGracefulShutdown(1000);
    this.server.setStopAtShutdown(true);
    // The server must be running before registration so discovery never advertises a port that is
    // not yet served.
    this.server.start();

    // Create a payload
    ServicePayload payload = new ServicePayload();
    payload.add("contentType", definition.getContentType().name());
    payload.add("provider", definition.getQueryProvider());
    payload.add("service", definition.getServiceName());
    payload.add("version", "v1");

    // Register the service.
    String service = String.format("query.%s", serviceName);
    // Registration uses the local host's IP address, not its name.
    String hostname = InetAddress.getLocalHost().getHostAddress();
    client.register(service, hostname, port, payload);

    // Now it has started successfully.
    isStarted = true;
  }

  /**
   * Stops the discovery client and the embedded server.
   * Destroys the query provider.
   *
   * @throws Exception
   */
  public void stop() throws Exception {
    try {
      // Null checks let stop() run after a start() that failed before the client or server was
      // created.
      if(client != null) {
        client.close();
      }
      if(server != null) {
        server.stop();
      }
      provider.destroy();
      OverlordMetricsReporter.clear(cxt.getRunId());
    } finally {
      client = null;
      server = null;
      isStarted = false;
    }
  }

    /**
   * @return true if QueryProvider has started successfully, false otherwise.
   */
  public boolean isRunning() {
    // After stop() server is null, but isStarted is false too, so the short-circuit avoids a null
    // dereference.
    return isStarted && server.isRunning();
  }

  /**
   * @return port on which QueryProvider is running.
   */
  public int getPort() {
    return port;
  }

  /**
   * Invokes process command on a separate thread.
   *
   * TODO: This has to be converted into controlled executor.
   * At this point a lot of concurrent calls can bring down the node
   * because of too many threads getting created.
   */
  private class QueryProviderCallable implements Callable<QueryProviderResponse> {
    private String method;
    private Map<String, String> arguments;

    public QueryProviderCallable(String method, Map<String, String> arguments) {
      this.method = method;
      this.arguments = arguments;
    }

    @Override
    public QueryProviderResponse call() throws Exception {
      QueryProviderResponse result = null;

      // We let the QueryProvider execute the call with all the arguments
      // If it throws any exceptions, we swallow it and mark it failed.
      try {
        long start = System.currentTimeMillis();
        result = provider.process(method, arguments);
        long delta = System.currentTimeMillis() - start;
        cxt.getMetrics().histogram("queryResponseMs", delta);
        // A null result from the provider is reported as FAILED rather than handed to the HTTP
        // handler.
        if(result == null) {
          Log.warn("Executing {} returned null.", provider.getClass().getCanonicalName());
          result = new QueryProviderResponse(QueryProviderResponse.Status.FAILED,
                                           "result was null",
                                           null);
        }
      } catch (Exception e) {
        Log.warn("Exception thrown while executing {}. Reason : {}",
                 provider.getClass().getCanonicalName(), e.getMessage());
        result = new QueryProviderResponse(QueryProviderResponse.Status.FAILED,
                                           e.getMessage(),
                                           null);
      } catch (Throwable t) {
        Log.warn("Major issue happened within {}. Reason : {}",
                 provider.getClass().getCanonicalName(), t.getMessage());
        result = new QueryProviderResponse(QueryProviderResponse.Status.FAILED,
                                           t.getMessage(),
                                           null);
      }
      return result;
    }
  }

  /**
   * Writes an unknown internal server error as a response.
   * @param response
   * @param message
   * @throws IOException
   */
  private void writeErrorResponse(HttpServletResponse response, String message) throws IOException {
    writeErrorResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
  }

  /**
   * Writes an error response back to the caller. After a timeout or
   * if the call failed we generate an error response and write it back to the caller.
   *
   * The message is formatted based on the return type of the query provider.
   *
   * @param response
   * @param message
   */
  private void writeErrorResponse(HttpServletResponse response, int httpStatus, String message) throws IOException {
    response.setStatus(httpStatus);

    if(message == null) {
      message = "";
    }

    if (contentType == QueryProviderContentType.JSON) {
      // JSON providers get the message as the escaped value of an "error" key, e.g. "bad" becomes
      // {"error":"bad"}.
      message = "{\"error\":\"" + JSONObject.escape(message) + "\"}";
    }

    // Write a single newline if the message is empty
    if(message.isEmpty()) {
      message = "\n";
    }
    // Length is counted in bytes of the response's encoding, which is what the writer emits.
    response.setContentLength(message.getBytes(response.getCharacterEncoding()).length);
    response.getWriter().write(message);
  }

  /**
   * Writes a success response depending upon the type of query provider.
   */
  private void writeSuccessResponse(HttpServletResponse response, String content) throws IOException {
    response.setStatus(HttpServletResponse.SC_OK);
    if(content ==  null) {
      content = "";
    }
    if(content.isEmpty()) {
      content = "\n";
    }
    response.setContentLength(content.getBytes(response.getCharacterEncoding()).length);
    response.getWriter().write(content);
  }

  /**
   * Generic processor of all the calls that comes into this query provider.
   *
   * It allows for the query provider to handle multiple methods. The method
   * name can be specified as query parameter or can be the last part of URI.
   */
  private class GenericRequestHandler  extends AbstractHandler {
    private long timeout = 1000L;

    public GenericRequestHandler(final long timeout) {
      this.timeout = timeout;
    }

    public void handle(String target,
                       HttpServletRequest request,
                       HttpServletResponse response,
                       int dispatch) throws IOException, ServletException {
      String methodName = null;
      Map<String, String> arguments = Maps.newHashMap();

      // Determine the method name that corresponds to the call.
      int lastBlashIdx = target.lastIndexOf("/" + serviceName);
      if(lastBlashIdx != -1) {
        // The method name is the last path segment after "/" + serviceName; for
        // "/v1/query/weather/current" with service "weather" it yields "current", and with nothing
        // after the service name no method is set.
        int methodIdx = target.substring(lastBlashIdx + 1).lastIndexOf("/");
        if(methodIdx != -1) {
          methodName = target.substring(lastBlashIdx + 1).substring(methodIdx + 1);
        }
      }

      // Reject requests that are not meant for this service.
      if(!target.contains("/" + serviceName)) {
        cxt.getMetrics().meter("query.failed", 1);
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        return;
      }

      // Sets the content type
      if (contentType == QueryProviderContentType.TEXT) {
        response.setContentType("text/plain");
      } else if (contentType == QueryProviderContentType.JSON) {
        response.setContentType("application/json");
      }

      // Retrieve all the request parameters and store them as arguments
      // to the process call.
      Enumeration<String> argumentNames = request.getParameterNames();
      while(argumentNames.hasMoreElements()) {
        String argumentName = argumentNames.nextElement();
        String argumentValue = request.getParameter(argumentName);
        // Empty or missing parameter values are dropped, so the provider never sees an argument
        // mapped to an empty string.
        if(argumentValue == null || (argumentValue != null && argumentValue.isEmpty())) {
          continue;
        }
        // A "method" parameter overrides the method name taken from the URI.
        if("method".equals(argumentName)) {
          // A non-empty "method" parameter replaces any method name taken from the URI and is not
          // passed on as an argument.
          methodName = argumentValue;
        } else {
          arguments.put(argumentName, argumentValue);
        }
      }

      // Without a method name from either the URI or a parameter the provider is not called and a
      // 404 with an error body is written.
      if (methodName == null || (methodName != null && methodName.isEmpty())) {
        cxt.getMetrics().meter("query.failed", 1);
        writeErrorResponse(response, HttpServletResponse.SC_NOT_FOUND,
                           "Method for " + serviceName + " not found in URI");
        return ;
      }

      // We spawn a new thread to process the request as a callable
      // and then put a timeout on that call.
      Future<QueryProviderResponse> future = executor.submit(new QueryProviderCallable(methodName, arguments));
      try {
        // QueryProviderCallable turns every exception into a FAILED response, so a non-success
        // status here covers provider errors and null results alike.
        QueryProviderResponse result = future.get(timeout, TimeUnit.MILLISECONDS);
        if(result.getStatus() == QueryProviderResponse.Status.SUCCESS) {
          cxt.getMetrics().meter("query.success", 1);
          writeSuccessResponse(response, result.getContent());
        } else {
          cxt.getMetrics().meter("query.failed", 1);
          writeErrorResponse(response, result.getMessage());
        }
      } catch (InterruptedException e) {
        // An interrupted wait writes no response body and counts no failure metric.
        future.cancel(true);
      } catch (ExecutionException e) {
        cxt.getMetrics().meter("query.failed", 1);
        Log.warn("QueryProvider implementation for method {} aborted with and exception. Reason : {}",
                 methodName, e.getMessage());
        writeErrorResponse(response, "Method process for query provider " + klassName + " failed. Reason : " + e.getMessage());
      } catch (TimeoutException e) {
        cxt.getMetrics().meter("query.failed", 1);
        Log.warn("Request for method {} has timed out.", methodName);
        writeErrorResponse(response, "Method process for query provider " + klassName +
          " timed out. Please look at increasing the process timeout.");
      } finally {
        // Cancelling always, including after success, interrupts a provider still running past the
        // timeout so its thread is not left busy.
        future.cancel(true);
      }
    }
  }
}
