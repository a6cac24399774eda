package com.meltalia.flow.definition.modifiers;

/**
 * Kind of a flowlet; a definition stores only the name.
 */
public enum FlowletType {
  SOURCE("Source"),
  COMPUTE("Compute"),
  SINK("Sink");

  /**
   * Display name such as "Sink", which differs from the constant's name() "SINK".
   */
  private final String name;

  FlowletType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
