// Stand-in for a YARN node manager launching a container: runs the container's command as a local
// child process in its own directory, with the java, classpath and settings of this JVM.
package com.meltalia.common.service.distributed.yarn;

import com.google.common.base.Joiner;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.util.Records;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

/**
 * The first word of a container command names the launcher script; it becomes this JVM's java with
 * its classpath and JVM arguments, then $JAVA_HEAPMAX. &lt;LOG_DIR&gt; becomes the container directory.
 */
final class LocalProcessLauncher {
  private static final Logger LOG = LoggerFactory.getLogger(LocalProcessLauncher.class);

  static ApplicationId newApplicationId(long clusterTimestamp, int id) {
    ApplicationId applicationId = Records.newRecord(ApplicationId.class);
    applicationId.setClusterTimestamp(clusterTimestamp);
    applicationId.setId(id);
    return applicationId;
  }

  static Process launch(List<String> commands, Map<String, String> environment,
                        Map<String, Path> resources, Configuration conf, File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new IOException("Unable to create container directory " + dir);
    }
    for (Map.Entry<String, Path> resource : resources.entrySet()) {
      FileSystem fs = resource.getValue().getFileSystem(conf);
      if (fs.exists(resource.getValue())) {
        fs.copyToLocalFile(false, resource.getValue(), new Path(dir.getAbsolutePath(), resource.getKey()), true);
      } else {
        LOG.warn("Resource {} does not exist, not copied to {}.", resource.getValue(), dir);
      }
    }
    StringBuilder java = new StringBuilder("exec ");
    java.append(quote(System.getProperty("java.home") + "/bin/java"));
    for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      java.append(' ').append(quote(argument));
    }
    // Guice 3 needs java.lang open on JDK 17; the tuple serializer's Kryo needs java.util and java.net.
    for (String module : new String[] { "java.lang", "java.util", "java.net" }) {
      java.append(" --add-opens java.base/").append(module).append("=ALL-UNNAMED");
    }
    java.append(" $JAVA_HEAPMAX -cp ");
    StringBuilder classpath = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      classpath.append(classpath.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
    }
    java.append(quote(classpath.toString()));
    String command = Joiner.on(' ').join(commands).trim();
    LOG.info("Launching in {}: {}", dir, command);
    command = java + command.substring(command.indexOf(' ')).replace("<LOG_DIR>", quote(dir.getAbsolutePath()));
    ProcessBuilder builder = new ProcessBuilder("/bin/bash", "-c", command).directory(dir);
    builder.environment().putAll(environment);
    builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "launch.log")));
    return builder.start();
  }

  private static String quote(String word) {
    return "'" + word.replace("'", "'\\''") + "'";
  }
}
