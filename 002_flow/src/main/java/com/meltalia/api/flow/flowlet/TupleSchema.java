package com.meltalia.api.flow.flowlet;

import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

import java.util.List;
import java.util.Map;

/**
 * Names and types of the fields of tuples on a stream.
 */
public interface TupleSchema {
  /**
   * Schema of the tuples of a flow stream: the event headers and body.
   */
  public static final TupleSchema EVENT_SCHEMA = new TupleSchemaBuilder()
    .add("headers", Map.class).add("body", byte[].class).create();

  /**
   * Fields of the schema; TupleSchemaImpl returns them sorted by name.
   */
  public List<Field> getFields();

  public int size();
}
