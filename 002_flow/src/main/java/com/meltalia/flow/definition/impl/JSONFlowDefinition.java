/*
 * Converts a FlowDefinition to and from JSON using Gson, and wraps write and parse failures in
 * SerdeException.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

class JSONFlowDefinition implements Serde<FlowDefinition> {
  private Gson gson;

  public JSONFlowDefinition(boolean pretty) {
    // Pretty output adds indentation and line breaks; it parses back the same as the compact form.
    if(pretty) {
      gson = new GsonBuilder().setPrettyPrinting().create();
    } else {
      gson = new Gson();
    }
  }

  @Override
  public void serialize(Writer writer, FlowDefinition flow) throws SerdeException {
    String json = gson.toJson(flow);
    try {
      // The whole JSON string is built in memory before writing. The writer is neither flushed nor
      // closed here.
      writer.write(json);
    } catch (IOException e) {
      throw new SerdeException(e);
    }
  }

  @Override
  public FlowDefinition deserialize(Reader reader) throws SerdeException {
    try {
      // Always reads into FlowDefinitionImpl, because an interface type cannot be instantiated by
      // Gson.
      return gson.fromJson(reader,FlowDefinitionImpl.class);
    } catch (JsonParseException e) {
      throw new SerdeException(e);
    }
  }
}
