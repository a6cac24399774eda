/*
 * Parses command-line arguments into an option map and runs one command. deploy goes through
 * AppFabricClient to the local FAR service. start, stop and status go to the flow manager through
 * a lazily opened Thrift client. promote opens its own FAR connection. timeseries sends one
 * tab-separated query line to the metrics front-end socket and copies the reply to standard
 * output. Every command-line identifier uses the fixed account and version -1, and the public
 * getters reuse the same cached flow-manager client.
 */
package com.meltalia.flow.manager.client;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.common.utils.ImmutablePair;
import com.meltalia.flow.manager.stubs.ActiveFlow;
import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FARService;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.meltalia.flow.manager.stubs.FlowRunRecord;
import com.meltalia.flow.manager.stubs.FlowService;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * Command line client of the flow manager, the FAR service and the metrics front-end, for account "demo".
 */
public final class FlowClient {
  private static final String ACCOUNT = "demo";
  private static final String USAGE = "Usage: FlowClient <command> [--option value ...]\n"
    + "  deploy --resource <jar> [--application <app>]\n"
    + "  start|stop|status|promote --application <app> --flow <flow> [--type FLOW|QUERY]\n"
    + "  timeseries --application <app> --flow <flow> --metric <name> --offset <seconds> --level <ACCOUNT|APPLICATION|FLOW>";
  private final CConfiguration conf;
  /**
   * Created on first use by flowService() and reused by every later call on this object.
   */
  private FlowService.Client flowService;

  public FlowClient(CConfiguration conf) {
    this.conf = conf;
  }

  public static void main(String[] args) {
    // The process exits with 0 when doMain returns true and with 1 otherwise.
    System.exit(new FlowClient(CConfiguration.create()).doMain(args) ? 0 : 1);
  }

  /**
   * Runs one command.
   *
   * @return true if the command succeeded or the usage was asked for.
   */
  public boolean doMain(String[] args) {
    if (args.length == 0 || Arrays.asList(args).contains("--help")) {
      System.out.println(USAGE);
      return true;
    }
    Map<String, String> opts = Maps.newHashMap();
    // A bare word sets the command, and a later bare word wins. "--key=value" splits at the first
    // '=', "--key value" consumes the next argument, and a trailing "--key" with nothing after it
    // is dropped. For example, "start --application=a --flow f" gives command=start,
    // application=a, flow=f.
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("--")) {
        opts.put("command", args[i]);
      } else if (args[i].contains("=")) {
        opts.put(args[i].substring(2, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
      } else if (i + 1 < args.length) {
        opts.put(args[i].substring(2), args[++i]);
      }
    }
    // String.valueOf turns a missing command into the string "null", so it falls through to the
    // usage branch instead of throwing.
    String command = String.valueOf(opts.get("command"));
    // Command-line calls always pass version -1.
    FlowIdentifier id = new FlowIdentifier(ACCOUNT, opts.get("application"), opts.get("flow"), -1);
    try {
      if (opts.containsKey("type")) {
        // EntityType.valueOf throws IllegalArgumentException on an unknown name, which the catch
        // below reports as a failed command.
        id.setType(EntityType.valueOf(opts.get("type")));
      }
      // deploy needs only --resource; the application may be null and no flow is required. That is
      // why this branch comes before the application/flow check.
      if ("deploy".equals(command) && opts.containsKey("resource")) {
        ImmutablePair<Boolean, String> result =
          new AppFabricClient(conf, false).deploy(new File(opts.get("resource")), ACCOUNT, opts.get("application"), EntityType.FLOW);
        System.out.println(result.getSecond());
        return result.getFirst();
      } else if (id.getApplicationId() == null || id.getFlowId() == null || "timeseries".equals(command)
                 && !opts.keySet().containsAll(Arrays.asList("metric", "offset", "level"))) {
        System.out.println(USAGE);
        return false;
      } else if ("start".equals(command)) {
        System.out.println("Started run " + flowService().start(AppFabricClient.TOKEN, id).getId());
      } else if ("stop".equals(command)) {
        System.out.println("Stopped run " + flowService().stop(AppFabricClient.TOKEN, id).getId());
      } else if ("status".equals(command)) {
        System.out.println(flowService().status(AppFabricClient.TOKEN, id));
      } else if ("promote".equals(command)) {
        // promote uses a one-off connection to the local FAR address, closed in the finally block,
        // and its boolean answer becomes the result.
        TTransport transport = AppFabricClient.open(conf.get("resource.manager.server.address", "localhost"),
                                                    conf.getInt("resource.manager.server.port", 45000));
        try {
          boolean promoted = new FARService.Client(new TBinaryProtocol(transport)).promote(AppFabricClient.TOKEN, id);
          System.out.println(promoted ? "Promoted" : "Not promoted");
          return promoted;
        } finally {
          transport.close();
        }
      } else if ("timeseries".equals(command)) {
        // The metrics front-end answers one query line with "time<TAB>value" lines.
        Socket socket = new Socket("localhost", Integer.parseInt(conf.get("overlord.metrics.frontend.server.port")));
        try {
          // Fields are sent in the order account, application, flow, metric, level, offset, joined
          // by tabs and ended with a newline.
          socket.getOutputStream().write((Joiner.on('\t').join(ACCOUNT, id.getApplicationId(), id.getFlowId(),
            opts.get("metric"), opts.get("level"), opts.get("offset")) + "\n").getBytes(Charsets.UTF_8));
          // Copies until the front-end closes its side of the connection.
          ByteStreams.copy(socket.getInputStream(), System.out);
        } finally {
          socket.close();
        }
      } else {
        System.out.println(USAGE);
        return false;
      }
      return true;
    } catch (Exception e) {
      // Any exception, whether from Thrift, sockets or parsing, becomes one line on standard error
      // and a false result.
      System.err.println("Command " + command + " failed. Reason : " + e.getMessage());
      return false;
    }
  }

  private FlowService.Client flowService() throws TException {
    // The transport opened here stays open for as long as the cached client is kept.
    if (flowService == null) {
      flowService = new FlowService.Client(new TBinaryProtocol(AppFabricClient.open(
        conf.get("flow.manager.server.address", "localhost"), conf.getInt("flow.manager.server.port", 45001))));
    }
    return flowService;
  }

  public List<ActiveFlow> getFlows(String account) throws TException {
    return flowService().getFlows(AppFabricClient.TOKEN, account);
  }

  /**
   * @return the definition as JSON, or null if there is none.
   */
  public String getFlowDefinition(String account, String application, String flow, int version) throws TException {
    String definition = flowService().getFlowDefinition(AppFabricClient.TOKEN,
                                                         new FlowIdentifier(account, application, flow, version));
    // An empty reply, which FlowServiceImpl sends when the handler has no definition, becomes null
    // again here.
    return definition.isEmpty() ? null : definition;
  }

  public List<FlowRunRecord> getHistory(String account, String application, String flow, int version)
    throws TException {
    return flowService().getFlowHistory(AppFabricClient.TOKEN, new FlowIdentifier(account, application, flow, version));
  }
}
