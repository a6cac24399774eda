/*
 * A sink that reads tuples with an Integer field A and adds each value to a per-instance int sum.
 */
package BadFlows;

import com.meltalia.api.flow.flowlet.SinkFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

public class SumIntegerSink extends SinkFlowlet {
  private int sum = 0;

  public void configure(StreamsConfigurator configurator) {
    configurator.getDefaultTupleInputStream().setSchema(new TupleSchemaBuilder().add("A", Integer.class).create());
  }

  public void consume(Tuple tuple, TupleContext context) {
    // Inputs 10, 11 and 12 leave sum at 33. The sum wraps on int overflow.
    sum += (Integer) tuple.get("A");
  }
}
