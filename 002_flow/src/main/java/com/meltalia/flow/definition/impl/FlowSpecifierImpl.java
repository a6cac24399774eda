/*
 * Collects a flow's description through specifier calls (metadata, streams, datasets, flowlets and
 * connections) into mutable fields, then build() validates them and turns them into a
 * FlowDefinitionImpl. Each flowlet() call creates its own ResourceSpecifierImpl and hands it to
 * the caller. build() later reads that same object, so resource settings must be made before
 * build() is called. build() also adds to this builder's streams map, so state set up by one build
 * carries into the next.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.api.flow.FlowSpecifier;
import com.meltalia.api.flow.ResourceSpecifier;
import com.meltalia.api.flow.flowlet.Flowlet;
import com.meltalia.common.builder.Builder;
import com.meltalia.common.builder.BuilderException;
import com.meltalia.flow.definition.api.FlowDefinition;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.util.List;
import java.util.Map;

class FlowSpecifierImpl implements FlowSpecifier, Builder<FlowDefinition> {
  /**
   * Holds what flowlet() was given until build() converts it. The resource specifier is kept as
   * the live object, so calls made on it after flowlet() returns still reach the built definition.
   */
  private static class FlowletSpecification {
    private Class<? extends Flowlet> clazz;
    private ResourceSpecifier resourceSpecifier;
    private int instances;

    public FlowletSpecification(Class<? extends Flowlet> clazz,
                                ResourceSpecifier resource,
                                int instances) {
      this.clazz = clazz;
      this.resourceSpecifier = resource;
      this.instances = instances;
    }

    Class<? extends Flowlet> getClazz() {
      return clazz;
    }

    public ResourceSpecifier getResourceSpecifier() {
      return resourceSpecifier;
    }

    public int getInstances() {
      return instances;
    }
  }

  /**
   * Represents an edge in a graph.
   *
   * <p>
   *   Represents an edge in a graph with information of the
   *   source vertex, destination vertex and connecting streams.
   * </p>
   */
  private class Edge {
    /**
     * Null for edges made by input(), where srcStream then names a stream rather than a flowlet's
     * output.
     */
    private String srcFlowlet;
    private String dstFlowlet;
    private String srcStream;
    private String dstStream;


    public Edge(String srcFlowlet, String srcStream,
                String dstFlowlet, String dstStream) {
      this.srcFlowlet = srcFlowlet;
      this.srcStream = srcStream;
      this.dstFlowlet = dstFlowlet;
      this.dstStream = dstStream;
    }

    public String getSrcFlowlet() {
      return srcFlowlet;
    }

    public String getDstFlowlet() {
      return dstFlowlet;
    }

    public String getSrcStream() {
      return srcStream;
    }

    public String getDstStream() {
      return dstStream;
    }
  }

  /**
   * Name of the flow.
   */
  private String name;

  /**
   * Email id of the owner of the flow.
   */
  private String email;

  /**
   * Company information of the flow.
   */
  private String company;

  /**
   * Application name to which this flow belongs.
   */
  private String app;

  /**
   * Specification of all the flowlets that belongs to the flow.
   */
  private Map<String, FlowletSpecification> flowlets = Maps.newTreeMap();

  /**
   * Streams defined for the flow, each with its URI (null for the default).
   */
  private Map<String, URI> streams;

  /**
   * Maps dataset name to type, sorted by name. A repeated name keeps the last type given.
   */
  private Map<String, String> datasets;

  /**
   * Collection of connections between flowlets belonging to a flow.
   */
  private List<Edge> connections = Lists.newArrayList();


  /**
   * Flowlets and datasets are tree maps and iterate in name order; streams is a hash map.
   */
  public FlowSpecifierImpl() {
    this.streams = Maps.newHashMap();
    this.datasets = Maps.newTreeMap();
  }

  @Override
  public void name(String name) {
    this.name = name;
  }

  @Override
  public void email(String email) {
    this.email = email;
  }

  @Override
  public void company(String company) {
    this.company = company;
  }

  @Override
  public void application(String app) {
    this.app = app;
  }

  @Override
  public void stream(String name) {
    // Maps the name to a null URI. A later call with the same name overwrites the entry, so
    // stream("s") after stream("s", uri) drops the URI.
    this.streams.put(name, null);
  }

  @Override
  public void stream(String name, String uri) {
    // URI.create throws IllegalArgumentException for a malformed string, so a bad URI fails here
    // rather than in build().
    this.streams.put(name, URI.create(uri));
  }

  @Override
  public void dataset(String name, String type) {
    this.datasets.put(name,type);
  }

  /**
   * Registering a name a second time replaces the earlier flowlet and its resource specifier. The
   * instance count is stored without a range check.
   */
  @Override
  public ResourceSpecifier flowlet(String name,
                                   Class<? extends Flowlet> clazz,
                                   int instances) {
    ResourceSpecifier specifier = new ResourceSpecifierImpl();
    FlowletSpecification specification = new FlowletSpecification(clazz, specifier, instances);
    flowlets.put(name, specification);
    return specifier;

  }

  /**
   * Shortcut for a flowlet with a single instance.
   */
  public ResourceSpecifier flowlet(String name, Class<? extends Flowlet> clazz){
    return flowlet(name,clazz,1);
  }

  @Override
  public void connection(String source, String sourceStream,
                         String destination, String destinationStream) {
    // Edges keep call order and duplicates are not merged. The flowlet names are not checked
    // against registered flowlets here.
    Edge edge = new Edge(source, sourceStream, destination, destinationStream);
    connections.add(edge);
  }

  @Override
  public void connection(String source, String destination) {
    // Links the source's "out" stream to the destination's "in" stream.
    this.connection(source, "out", destination, "in");
  }

  @Override
  public void input(String source, String destination, String destinationStream) {
    // The source is put in the stream slot with a null flowlet, so the edge starts at a stream
    // rather than at a flowlet.
    Edge edge = new Edge(null, source, destination, destinationStream);
    connections.add(edge);
  }

  @Override
  public void input(String source, String destination) {
    this.input(source, destination, "in");
  }

  @Override
  public void input(String destination) {
    // Feeds FlowStream.DEFAULT_INPUT into the destination's "in" stream.
    this.input(FlowStream.DEFAULT_INPUT, destination, "in");
  }

  @Override
  public FlowDefinition build() throws BuilderException {
    MetaDefinitionImpl metaImpl = new MetaDefinitionImpl();
    if(name == null || name.isEmpty()) {
      throw new BuilderException("Flow name has not been specified. name, email & application name are mandatory fields.");
    }

    if(email == null || email.isEmpty()) {
      throw new BuilderException("Email id is assigned to a flow. name, email & application name are mandatory fields.");
    }

    if(app == null || app.isEmpty()) {
      throw new BuilderException("Flow needs to have a name. Please specify the name for a flow.");
    }

    metaImpl.setName(name);
    metaImpl.setEmail(email);
    metaImpl.setCompany(company);
    metaImpl.setApp(app);

    // Create flowlet definitions.
    if(flowlets.size() < 1) {
      throw new BuilderException("No flowlets defined for a flow.");
    }

    List<FlowletDefinitionImpl> flowletDefinitions = Lists.newArrayList();
    // Iterates the TreeMap, so flowlet definitions come out sorted by flowlet name.
    for(Map.Entry<String, FlowletSpecification> flowlet : flowlets.entrySet()) {
      FlowletDefinitionImpl fimpl = new FlowletDefinitionImpl();
      fimpl.setClazz(flowlet.getValue().getClazz());
      // A flowlet registered with a null class fails here with a NullPointerException.
      // Class.getName gives the binary name, such as Outer$Inner for a nested class.
      fimpl.setClassName(flowlet.getValue().getClazz().getName());
      fimpl.setName(flowlet.getKey());
      fimpl.setInstances(flowlet.getValue().getInstances());
      // The cast holds because flowlet() always stores a ResourceSpecifierImpl, which is also a
      // Builder. Any value not set on it keeps its default.
      @SuppressWarnings("unchecked")
      Builder<ResourceDefinitionImpl> builder = (Builder<ResourceDefinitionImpl>)
        flowlet.getValue().getResourceSpecifier();
      fimpl.setResources(builder.build());
      flowletDefinitions.add(fimpl);
    }

    // Create connection definitions.
    if(flowlets.size() > 1 && connections.size() < 1) {
      // One flowlet with zero connections passes. Two or more flowlets with zero connections fail.
      // Only the count is checked, so three flowlets with one edge also pass.
      throw new BuilderException("No connections specified for a flow");
    }

    List<ConnectionDefinitionImpl> connectionDefinitions = Lists.newArrayList();
    for(Edge edge : connections) {
      FlowletStreamDefinitionImpl from = new FlowletStreamDefinitionImpl(edge.getSrcFlowlet(), edge.getSrcStream());
      // A source that is a flow stream but was never declared is added with a null URI. Only
      // sources are registered this way; destinations are not.
      if (from.isFlowStream() && !streams.containsKey(from.getStream())) {
        streams.put(from.getStream(), null);
      }

      FlowletStreamDefinitionImpl to = new FlowletStreamDefinitionImpl(edge.getDstFlowlet(), edge.getDstStream());

      ConnectionDefinitionImpl cimpl = new ConnectionDefinitionImpl(from, to);
      connectionDefinitions.add(cimpl);
    }

    // Runs after the connection loop so that streams added there are included in the definition.
    List<FlowStreamDefinitionImpl> flowStreams = Lists.newArrayList();
    // streams is a hash map, so the order of the flow streams is unspecified.
    for(Map.Entry<String, URI> stream : streams.entrySet()) {
      flowStreams.add(new FlowStreamDefinitionImpl(stream.getKey(), stream.getValue()));
    }

    FlowDefinitionImpl flowDefinition = new FlowDefinitionImpl();
    flowDefinition.setMeta(metaImpl);
    flowDefinition.setDatasets(datasets);
    flowDefinition.setFlowStreams(flowStreams);
    flowDefinition.setFlowlets(flowletDefinitions);
    flowDefinition.setConnections(connectionDefinitions);
    return flowDefinition;
  }
}
