/*
 * Describes one group of identical containers: who runs them, their commands, environment, memory,
 * instance count, free-form metadata and resources. Builder holds everything as mutable maps and
 * lists until create(), which copies them into immutable collections and qualifies each resource
 * path against the file system of the configuration given to the builder's constructor. The same
 * qualify helper is reused by ClientSpecification.Builder, so both specifications resolve resource
 * paths the same way.
 */
package com.meltalia.common.service.distributed;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * One group of containers an application master runs: commands, environment, resources copied
 * next to them, memory and number of instances.
 */
public final class TaskSpecification {
  private final String id;
  private final String user;
  private final Map<String, String> meta;
  private final List<String> commands;
  private final Map<String, String> environment;
  private final Map<String, Path> namedResources;
  private final int memory;
  private final int numInstances;

  /**
   * Meta, commands and environment are copied here, so the built specification does not follow
   * later builder changes; null keys or values make ImmutableMap.copyOf throw
   * NullPointerException.
   */
  private TaskSpecification(Builder b, Map<String, Path> namedResources) {
    this.id = b.id;
    this.user = b.user;
    this.meta = ImmutableMap.copyOf(b.meta);
    this.commands = b.commands.build();
    this.environment = ImmutableMap.copyOf(b.environment);
    this.namedResources = namedResources;
    this.memory = b.memory;
    this.numInstances = b.numInstances;
  }

  public String getId() {
    return id;
  }

  public String getUser() {
    return user;
  }

  public String getMeta(String key) {
    // Returns null for a key never added with addMeta.
    return meta.get(key);
  }

  public List<String> getCommands() {
    return commands;
  }

  public Map<String, String> getEnvironment() {
    return environment;
  }

  /**
   * @return resources by the name they get in the container, as paths qualified by their file system.
   */
  public Map<String, Path> getNamedResources() {
    return namedResources;
  }

  public int getMemory() {
    return memory;
  }

  public int getNumInstances() {
    return numInstances;
  }

  /**
   * Qualifies each resource path with the file system of the configuration.
   */
  static Map<String, Path> qualify(Map<String, String> resources, Configuration conf) throws IOException {
    // FileSystem.get returns the default file system named by the configuration; it is looked up
    // even when the resource map is empty.
    FileSystem fs = FileSystem.get(conf);
    ImmutableMap.Builder<String, Path> qualified = ImmutableMap.builder();
    for (Map.Entry<String, String> entry : resources.entrySet()) {
      // makeQualified adds the file system's scheme and authority and resolves relative paths
      // against its working directory; for example lib/a.jar becomes an absolute path under that
      // directory. Keys cannot repeat here because they come from a map, so the builder never
      // rejects a duplicate.
      qualified.put(entry.getKey(), fs.makeQualified(new Path(entry.getValue())));
    }
    return qualified.build();
  }

  public static class Builder {
    /**
     * Used only when create() qualifies resource paths; it is fixed at construction and cannot be
     * swapped later.
     */
    private final Configuration conf;
    private String id;
    private String user;
    private final Map<String, String> meta = Maps.newHashMap();
    private final ImmutableList.Builder<String> commands = ImmutableList.builder();
    private final Map<String, String> environment = Maps.newHashMap();
    private final Map<String, String> namedResources = Maps.newHashMap();
    private int memory;
    /**
     * One instance unless setNumInstances says otherwise; memory, by contrast, stays 0 when not
     * set.
     */
    private int numInstances = 1;

    public Builder(Configuration conf) {
      this.conf = conf;
    }

    public Builder addMeta(String key, String value) {
      meta.put(key, value);
      return this;
    }

    public Builder setUser(String user) {
      this.user = user;
      return this;
    }

    public Builder setId(String id) {
      this.id = id;
      return this;
    }

    public Builder addCommand(String command) {
      commands.add(command);
      return this;
    }

    public Builder addEnv(String key, String value) {
      environment.put(key, value);
      return this;
    }

    public Builder addNamedResource(String name, String path) {
      // A second call with the same name replaces the earlier path.
      namedResources.put(name, path);
      return this;
    }

    public Builder setMemory(int memory) {
      this.memory = memory;
      return this;
    }

    public Builder setNumInstances(int numInstances) {
      this.numInstances = numInstances;
      return this;
    }

    public TaskSpecification create() throws IOException {
      // Fails with IOException if the file system cannot be reached, after all other fields are
      // set.
      return new TaskSpecification(this, qualify(namedResources, conf));
    }
  }
}
