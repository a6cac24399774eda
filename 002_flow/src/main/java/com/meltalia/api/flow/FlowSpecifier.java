package com.meltalia.api.flow;

import com.meltalia.api.flow.flowlet.Flowlet;

/**
 * Specifies the meta data, streams, datasets, flowlets and connections of a flow.
 */
public interface FlowSpecifier {
  /**
   * The name, email and application must all be given.
   */
  public void name(String name);

  public void email(String email);

  public void company(String company);

  public void application(String application);

  /**
   * Declares a flow stream.
   */
  public void stream(String name);

  /**
   * Declares a flow stream read from or written to the given URI.
   */
  public void stream(String name, String uri);

  /**
   * The name is the one a QueryProvider's dataset declaration also uses, e.g. "counts" of type
   * "table".
   */
  public void dataset(String name, String type);

  /**
   * Adds a flowlet; the returned specifier sets its resources.
   */
  public ResourceSpecifier flowlet(String name, Class<? extends Flowlet> clazz, int instances);

  /**
   * Connects a named output stream of source to a named input stream of destination.
   */
  public void connection(String source, String sourceStream,
                         String destination, String destinationStream);

  /**
   * Connects the "out" stream of source to the "in" stream of destination.
   */
  public void connection(String source, String destination);

  /**
   * Connects the flow stream to a stream of the destination flowlet.
   */
  public void input(String stream, String destination, String destinationStream);

  /**
   * Connects the flow stream to the "in" stream of destination.
   */
  public void input(String stream, String destination);

  /**
   * Connects the default input stream of the flow to the "in" stream of destination.
   */
  public void input(String destination);
}
