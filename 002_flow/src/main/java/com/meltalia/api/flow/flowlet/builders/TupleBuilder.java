package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.flow.flowlet.Tuple;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Builds a {@link Tuple} from named values or from values by position.
 */
public class TupleBuilder {
  private final Map<String, Object> values = Maps.newHashMap();

  public TupleBuilder set(String name, Object value) {
    // A later set of the same name replaces the earlier value.
    values.put(name, value);
    return this;
  }

  /**
   * Sets the values by position, under the names "0", "1", ...
   */
  public TupleBuilder set(Object... values) {
    for (int i = 0; i < values.length; i++) {
      this.values.put(String.valueOf(i), values[i]);
    }
    return this;
  }

  public Tuple create() {
    TupleImpl tuple = new TupleImpl();
    for (Map.Entry<String, Object> value : values.entrySet()) {
      // WriteOperation values go to the tuple's operations, not to its fields.
      tuple.set(value.getKey(), value.getValue());
    }
    return tuple;
  }
}
