package com.meltalia.api.flow.flowlet;

/**
 * Lets a flowlet declare its input and output streams.
 */
public interface StreamsConfigurator {
  /**
   * Declares an input stream under the name and returns it for setting its schema.
   */
  public TupleInputStream addTupleInputStream(String name);

  public TupleOutputStream addTupleOutputStream(String name);

  public TupleInputStream getDefaultTupleInputStream();

  public TupleOutputStream getDefaultTupleOutputStream();
}
