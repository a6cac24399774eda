/*
 * Builder collects the application master's name, configuration, memory, environment, commands and
 * named resources, and create() freezes them into an immutable specification. Resource paths are
 * turned into qualified paths at create() time, using the file system of whatever configuration
 * the builder holds then. So setConfiguration must come before create() for it to affect where
 * resources resolve.
 */
package com.meltalia.common.service.distributed;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * What a client submits to the cluster: the application master's commands, environment, resources
 * copied next to it, and memory.
 */
public final class ClientSpecification {
  private final String applicationName;
  private final Configuration configuration;
  private final int memory;
  private final Map<String, String> environment;
  private final List<String> commands;
  private final Map<String, Path> namedResources;

  /**
   * Environment and commands are copied into immutable collections here, so builder calls made
   * after create() do not change this specification; ImmutableMap.copyOf throws
   * NullPointerException on a null key or value.
   */
  private ClientSpecification(Builder b, Map<String, Path> namedResources) {
    this.applicationName = b.applicationName;
    this.configuration = b.configuration;
    this.memory = b.memory;
    this.environment = ImmutableMap.copyOf(b.environment);
    // ImmutableList.Builder keeps its contents after build(), so a second create() yields a list
    // with every command added so far, in insertion order.
    this.commands = b.commands.build();
    this.namedResources = namedResources;
  }

  public String getApplicationName() {
    return applicationName;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public int getMemory() {
    return memory;
  }

  public Map<String, String> getEnvironment() {
    return environment;
  }

  public List<String> getCommands() {
    return commands;
  }

  /**
   * @return resources by the name they get next to the application master, as qualified paths.
   */
  public Map<String, Path> getNamedResources() {
    return namedResources;
  }

  /**
   * Memory stays 0 and the application name stays null unless set; the configuration defaults to a
   * fresh Configuration, which decides the file system used to qualify resources.
   */
  public static class Builder {
    private String applicationName;
    private Configuration configuration = new Configuration();
    private int memory;
    private final Map<String, String> environment = Maps.newHashMap();
    private final ImmutableList.Builder<String> commands = ImmutableList.builder();
    /**
     * Raw path strings, kept unqualified until create(); adding the same name twice keeps only the
     * last path.
     */
    private final Map<String, String> namedResources = Maps.newHashMap();

    public Builder addNamedResource(String name, String path) {
      namedResources.put(name, path);
      return this;
    }

    public Builder setApplicationName(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }

    public Builder setConfiguration(Configuration configuration) {
      this.configuration = configuration;
      return this;
    }

    public Builder setMemory(int memory) {
      this.memory = memory;
      return this;
    }

    public Builder addEnvironment(String key, String value) {
      environment.put(key, value);
      return this;
    }

    public Builder addCommand(String command) {
      commands.add(command);
      return this;
    }

    public ClientSpecification create() throws IOException {
      // Qualification needs the file system, so create() can fail with IOException even when every
      // builder call succeeded.
      return new ClientSpecification(this, TaskSpecification.qualify(namedResources, configuration));
    }
  }
}
