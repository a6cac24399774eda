/*
 * Gives a flow-level stream its name and its URI.
 */
package com.meltalia.flow.definition.api;

import java.net.URI;

public interface FlowStreamDefinition {
  String getName();

  URI getURI();
}
