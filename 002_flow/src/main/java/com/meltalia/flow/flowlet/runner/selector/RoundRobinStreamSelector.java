package com.meltalia.flow.flowlet.runner.selector;

import com.meltalia.api.flow.flowlet.TupleInputStreamDescriptor;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.flow.flowlet.internal.StreamsConfigurationAccessor;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to implement a {@see InputStreamSelector} that is round robin
 * selector.
 * <p/>
 * <p>
 * This round robin selection will select the {@see InputStream} in the round robin
 * manner. The default input stream is included only if it has a non-empty schema.
 * </p>
 */
@SuppressWarnings("unchecked")
public class RoundRobinStreamSelector implements InputStreamSelector {
  // Handle to logger instance.
  private static final Logger Log = LoggerFactory.getLogger(RoundRobinStreamSelector.class);

  // Instance of immutable stream table
  private final ImmutableMap<String, TupleInputStreamDescriptor> streamTable;

  // iterator instance
  private Iterator it;

  /**
   * Creates an instance of {@code RoundRobinStreamSelector}.
   *
   * @param accessor to streams
   */
  public RoundRobinStreamSelector(final StreamsConfigurationAccessor accessor) {
    Log.trace("Set stream selector to be 'round robin' selector");
    Map<String, TupleInputStreamDescriptor> table = Maps.newHashMap();
    // The accessor must return a non-null default input stream, or this line throws
    // NullPointerException.
    TupleSchema defaultSchema = accessor.getDefaultInputStream().getSchema();
    if(defaultSchema != null && defaultSchema.size() != 0) {
      // The default stream is used only when its schema has at least one field.
      table.put("in", accessor.getDefaultInputStream());
    }
    // Added after the default, so an input stream also keyed "in" replaces the default entry.
    table.putAll(accessor.getInputStreams());
    streamTable = ImmutableMap.copyOf(table);
    // The iteration order comes from the HashMap copy, not declaration order, but is fixed once
    // built. With streams A and B the order stays A, B, A, B, ...
    it = streamTable.entrySet().iterator();
  }

  /**
   * Returns the next instance of {@see TupleInputStreamDescriptor}.
   *
   * @return descriptor for input stream.
   */
  @Override
  public TupleInputStreamDescriptor getNext() {
    // Restart from the first entry after the last, giving the wrap-around. With no streams at all,
    // the next call to next() throws NoSuchElementException.
    if(!it.hasNext()) {
      it = streamTable.entrySet().iterator();
    }
    Map.Entry<String, TupleInputStreamDescriptor> entry =
      (Map.Entry<String, TupleInputStreamDescriptor>) it.next();
    return entry.getValue();
  }
}
