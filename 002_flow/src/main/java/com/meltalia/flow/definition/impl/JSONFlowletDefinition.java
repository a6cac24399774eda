/*
 * Converts one FlowletDefinition to and from JSON with Gson, and reports I/O and parse errors as
 * SerdeException.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.FlowletDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

class JSONFlowletDefinition implements Serde<FlowletDefinition> {
  private Gson gson;

  public JSONFlowletDefinition(boolean pretty) {
    if(pretty) {
      gson = new GsonBuilder().setPrettyPrinting().create();
    } else {
      gson = new Gson();
    }
  }

  @Override
  public void serialize(Writer writer, FlowletDefinition flowlet) throws SerdeException {
    // Gson uses the object's runtime fields, so transient ones such as the flowlet class are left
    // out.
    String json = gson.toJson(flowlet);
    try {
      // The caller keeps ownership of the writer and must flush or close it.
      writer.write(json);
    } catch (IOException e) {
      throw new SerdeException(e);
    }
  }

  @Override
  public FlowletDefinition deserialize(Reader reader) throws SerdeException {
    try {
      // Always reads into FlowletDefinitionImpl, because Gson needs a concrete class to build.
      return gson.fromJson(reader,FlowletDefinitionImpl.class);
    } catch (JsonParseException e) {
      throw new SerdeException(e);
    }
  }
}
