/*
 * A sink that accepts tuples of A (Integer), B (String) and D (List) and ignores them.
 */
package Simple;

import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

import java.util.List;

public class SimpleSinkFlowlet extends SinkFlowlet {
  public void consume(Tuple tuple, TupleContext context) { }

  public void configure(StreamsConfigurator configurator) {
    // This must match the output of SimpleComputeFlowlet, whose fields A, B and D arrive over the
    // compute-to-sink connection.
    configurator.getDefaultTupleInputStream().setSchema(
      new TupleSchemaBuilder().add("A", Integer.class).add("B", String.class).add("D", List.class).create());
  }
}
