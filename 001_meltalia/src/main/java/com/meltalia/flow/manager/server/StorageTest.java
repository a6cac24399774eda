/*
 * Checks Storage on the local Hadoop file system. One test confirms that constructing a Storage
 * creates a resource directory under the configured remote directory. The other confirms that
 * getNewFileName gives equal paths for equal identifiers and different paths when only the last
 * identifier argument differs. A static initializer sets up the file system and a Configuration
 * that both tests share, and directories the tests create are removed after the class.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.conf.CConfiguration;
import com.meltalia.flow.manager.server.internal.Storage;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link Storage}.
 */
public class StorageTest {
  /**
   * Hadoop's checksummed LocalFileSystem wrapping a RawLocalFileSystem; it is built once and used
   * both by Storage and to check and delete paths.
   */
  private static FileSystem fileSystemLocal;
  private static Configuration configuration;
  /**
   * Directories recorded by tests; afterClass deletes each one recursively.
   */
  private static final List<Path> deletePath = Lists.newArrayList();

  static {
    configuration = CConfiguration.create();
    // fs.file.impl selects the class used for file URIs in this configuration; the raw file system
    // gets the same configuration before it is wrapped.
    configuration.set("fs.file.impl", "org.apache.hadoop.fs.LocalFileSystem");
    RawLocalFileSystem rawLFS = new RawLocalFileSystem();
    rawLFS.setConf(configuration);
    fileSystemLocal = new LocalFileSystem(rawLFS);
  }

  @AfterClass
  public static void afterClass() throws Exception {
    // Removes the directories the tests made on the local disk.
    for (Path path : deletePath) {
      fileSystemLocal.delete(path, true);
    }
  }

  @Test
  public void testBaseDirLocal() throws IOException {
    // A random UUID gives each run its own directory, so leftovers from an earlier run cannot make
    // the existence check pass.
    String id = UUID.randomUUID().toString();
    configuration.set("resource.manager.remote.dir",
                      "build/meltalia/flow/manager/remote/" + id);
    // The constructor alone must create the resource subdirectory, because the storage object is
    // not used after this line.
    Storage storage = new Storage(fileSystemLocal, configuration);
    deletePath.add(new Path("build/meltalia/flow/manager/remote/" + id));
    // Relative paths resolve against the process working directory.
    Path p = new Path("build/meltalia/flow/manager/remote/" + id + "/resource");
    Assert.assertTrue(fileSystemLocal.exists(p));
  }

  @Test
  public void testNewFARFileCreationLocalAndDistributed() throws IOException {
    // Uses the shared configuration, so its base directory is whatever resource.manager.remote.dir
    // holds when this test runs.
    Storage storage = new Storage(fileSystemLocal, configuration);
    // The identifiers differ only in the last constructor argument: path1 uses 1, while path2 and
    // path3 both use 2, so equal inputs must give equal paths.
    Path path1 = storage.getNewFileName("X.jar", new ResourceIdentifier("demo", null, "A", 1));
    Path path2 = storage.getNewFileName("X.jar", new ResourceIdentifier("demo", null, "A", 2));
    Path path3 = storage.getNewFileName("X.jar", new ResourceIdentifier("demo", null, "A", 2));
    Assert.assertTrue(!path1.equals(path2));
    Assert.assertTrue(path2.equals(path3));
  }

}
