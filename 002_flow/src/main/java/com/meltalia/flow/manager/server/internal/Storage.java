package com.meltalia.flow.manager.server.internal;

import com.meltalia.flow.manager.stubs.ResourceIdentifier;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;

/**
 * Storage object manages storing/retrieving from local or hdfs.
 */
public final class Storage {
  private final FileSystem fileSystem;
  private final Configuration configuration;
  private final Path baseDir;

  /**
   * Constructs a Storage object.
   *
   * @param fileSystem associated with it.
   * @param conf Hadoop configuration.
   */
  public Storage(FileSystem fileSystem, Configuration conf) throws IOException {
    this.fileSystem = fileSystem;
    this.configuration = conf;
    // Without the setting, resources are stored under a relative build directory.
    String location = conf.get("resource.manager.remote.dir", "build/meltalia/flow/manager/remote");
    this.baseDir = new Path(location, "resource");
    // The base directory is created up front so path checks and later writes have a root.
    fileSystem.mkdirs(this.baseDir);
  }

  /**
   * Generated relative path to store resource in file system.
   *
   * @param localFileName behind the scenes.
   * @param resourceId in the flow server.
   */
  public Path getNewFileName(String localFileName, ResourceIdentifier resourceId) throws IOException {
    // Stored paths take the form base/resource/version/name.jar; for example "app" with version 2
    // gives resource/app/2/app.jar under the base.
    String transformedName = localFileName;
    // Resource name and version come from the request, so both paths are checked to stay under
    // baseDir.
    Path filePath = requireInsideBaseDir(new Path(baseDir, resourceId.getResource() + "/" + resourceId.getVersion()));
    // Any name containing ".jar" anywhere is kept unchanged; otherwise the suffix is appended.
    if(!localFileName.contains(".jar")) {
      transformedName = localFileName + ".jar";
    }
    Path target = requireInsideBaseDir(new Path(filePath, transformedName));
    // Directories are created only after both checks pass.
    fileSystem.mkdirs(filePath);
    return target;
  }

  /**
   * Ensures the given path resolves to a location below the base directory.
   */
  private Path requireInsideBaseDir(Path path) throws IOException {
    // Both paths are qualified and normalized so ".." segments are resolved before the prefix
    // comparison.
    String base = fileSystem.makeQualified(baseDir).toUri().normalize().getPath();
    String target = fileSystem.makeQualified(path).toUri().normalize().getPath();
    // The trailing slash stops a sibling such as "resource2" from matching the "resource" prefix.
    String prefix = base.endsWith("/") ? base : base + "/";
    if (!target.startsWith(prefix)) {
      throw new IOException("Path " + path + " is outside of the resource directory " + baseDir);
    }
    return path;
  }

  /**
   * Returns a handle to file system.
   *
   * @return instance of FileSystem.
   */
  public FileSystem getFileSystem() {
    return fileSystem;
  }

  /**
   * Returns a handle to local file system.
   *
   * @param conf Hadoop configuration.
   * @throws IOException on error.
   */
  public static FileSystem localFileSystem(Configuration conf) throws IOException {
    // Registers LocalFileSystem for file URIs in the shared configuration, which also affects
    // later lookups.
    conf.set("fs.file.impl", org.apache.hadoop.fs.LocalFileSystem.class.getName());
    RawLocalFileSystem rawLFS = new RawLocalFileSystem();
    rawLFS.setConf(conf);
    return new LocalFileSystem(rawLFS);
  }

  /**
   * Returns a handle to distributed file system.
   *
   * @param conf Hadoop configuration.
   * @throws IOException on error.
   */
  public static FileSystem distributedFileSystem(Configuration conf) throws IOException {
    return FileSystem.get(conf);
  }
}
