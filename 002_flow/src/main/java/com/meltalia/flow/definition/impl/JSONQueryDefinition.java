/*
 * Converts a QueryDefinition to and from JSON using Gson, and reports write and parse failures as
 * SerdeException.
 */
package com.meltalia.flow.definition.impl;

import com.meltalia.flow.definition.api.QueryDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class JSONQueryDefinition implements Serde<QueryDefinition> {
  private Gson gson;

  public JSONQueryDefinition(boolean pretty) {
    if(pretty) {
      gson = new GsonBuilder().setPrettyPrinting().create();
    } else {
      gson = new Gson();
    }
  }

  @Override
  public void serialize(Writer writer, QueryDefinition query) throws SerdeException {
    // Serialization follows the runtime object's fields rather than the interface's getters.
    String json = gson.toJson(query);
    try {
      // Flushing and closing the writer are left to the caller.
      writer.write(json);
    } catch (IOException e) {
      throw new SerdeException(e);
    }
  }

  @Override
  public QueryDefinition deserialize(Reader reader) throws SerdeException {
    try {
      // Always reads into QueryDefinitionImpl, because Gson cannot build an interface type.
      return gson.fromJson(reader, QueryDefinitionImpl.class);
    } catch (JsonParseException e) {
      throw new SerdeException(e);
    }
  }
}
