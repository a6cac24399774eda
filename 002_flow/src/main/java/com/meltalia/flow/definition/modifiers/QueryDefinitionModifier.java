package com.meltalia.flow.definition.modifiers;

/**
 * This interface defines all the methods needed to modify partial definition
 * of a Query.
 */
public interface QueryDefinitionModifier {
  /**
   * Sets number of parallel instances of flowlet in query.
   * @param instances
   */
  public void setInstances(int instances);
}
