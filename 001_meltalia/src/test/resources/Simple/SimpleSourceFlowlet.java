/*
 * A source that declares an output of A (Integer) and B (String) but emits nothing.
 */
package Simple;

import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

public class SimpleSourceFlowlet extends SourceFlowlet {
  public void generate(OutputCollector collector) { }

  public void configure(StreamsConfigurator configurator) {
    // Matches SimpleComputeFlowlet's input, which the source-to-compute connections rely on.
    configurator.getDefaultTupleOutputStream().setSchema(
      new TupleSchemaBuilder().add("A", Integer.class).add("B", String.class).create());
  }
}
