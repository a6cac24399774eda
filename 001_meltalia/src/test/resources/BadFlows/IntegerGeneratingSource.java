/*
 * A source that emits one tuple per generate call. Field A holds a per-instance counter that
 * starts at 0.
 */
package BadFlows;

import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.SourceFlowlet;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

public class IntegerGeneratingSource extends SourceFlowlet {
  private int next = 0;

  public void configure(StreamsConfigurator configurator) {
    configurator.getDefaultTupleOutputStream().setSchema(new TupleSchemaBuilder().add("A", Integer.class).create());
  }

  public void generate(OutputCollector collector) {
    // Post-increment emits the current value before advancing, so successive calls emit 0, 1, 2.
    collector.add(new TupleBuilder().set("A", next++).create());
  }
}
