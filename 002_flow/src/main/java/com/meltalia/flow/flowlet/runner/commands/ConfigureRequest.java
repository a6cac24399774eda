package com.meltalia.flow.flowlet.runner.commands;

/**
 * Marker class informing the Flowlet actor that current state is configure state
 */
public class ConfigureRequest {
}
