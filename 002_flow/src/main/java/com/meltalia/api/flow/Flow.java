package com.meltalia.api.flow;

/**
 * A flow: describes its flowlets, streams and connections to the specifier.
 */
public interface Flow {
  /**
   * The specifier receives the flow's whole description.
   */
  public void configure(FlowSpecifier specifier);
}
