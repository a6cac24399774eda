/*
 * Setters for a resource definition's CPU, memory, uplink and downlink; each returns an int.
 */
package com.meltalia.flow.definition.modifiers;

/**
 * Modifier for ResoruceDefinition.
 */
public interface ResourceDefinitionModifier {
  int setCPU(int cpu);

  int setMemory(int memory);

  int setUplink(int uplink);

  int setDownlink(int downlink);
}
