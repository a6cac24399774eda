/*
 * A compute flowlet whose schemas bridge SimpleSourceFlowlet and SimpleSinkFlowlet. It takes A
 * (Integer) and B (String) and declares an output that adds D (List).
 */
package Simple;

import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

import java.util.List;

public class SimpleComputeFlowlet extends ComputeFlowlet {
  /**
   * Emits nothing, so no tuple ever reaches a connected sink at run time.
   */
  public void process(Tuple tuple, TupleContext context, OutputCollector collector) { }

  public void configure(StreamsConfigurator configurator) {
    configurator.getDefaultTupleInputStream().setSchema(
      new TupleSchemaBuilder().add("A", Integer.class).add("B", String.class).create());
    // This output matches SimpleSinkFlowlet's input field for field. Changing either schema breaks
    // the compute-to-sink connection in MyFlow and DatasetFlow.
    configurator.getDefaultTupleOutputStream().setSchema(
      new TupleSchemaBuilder().add("A", Integer.class).add("B", String.class).add("D", List.class).create());
  }
}
