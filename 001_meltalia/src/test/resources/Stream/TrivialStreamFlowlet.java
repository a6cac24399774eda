/*
 * A compute flowlet that reads stream events and emits a data write for each event, never a tuple.
 */
package Stream;

import com.meltalia.api.data.Write;
import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleSchema;

import java.util.Map;

/**
 * Writes the upper-cased body of each event under the event's "key" header.
 */
public class TrivialStreamFlowlet extends ComputeFlowlet {
  public void configure(StreamsConfigurator configurator) {
    // Only an input schema is set; output is never configured.
    configurator.getDefaultTupleInputStream().setSchema(TupleSchema.EVENT_SCHEMA);
  }

  public void process(Tuple tuple, TupleContext context, OutputCollector collector) {
    // A missing key header makes headers.get return null, and getBytes on it throws
    // NullPointerException.
    Map<String, String> headers = tuple.get("headers");
    byte[] body = tuple.get("body");
    // Key k with body "abc" becomes Write(k, "ABC") in the default column. Both getBytes and new
    // String use the platform default charset.
    collector.add(new Write(headers.get("key").getBytes(), new String(body).toUpperCase().getBytes()));
  }
}
