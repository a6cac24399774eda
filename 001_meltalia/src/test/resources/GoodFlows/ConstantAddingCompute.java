/*
 * Passes on tuples with the single Integer field A, with 10 added. The same schema serves as input
 * and output, so it can sit between NumberGeneratingSource and SumIntegerSink.
 */
package GoodFlows;

import com.meltalia.api.flow.flowlet.ComputeFlowlet;
import com.meltalia.api.flow.flowlet.OutputCollector;
import com.meltalia.api.flow.flowlet.StreamsConfigurator;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.TupleContext;
import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

public class ConstantAddingCompute extends ComputeFlowlet {
  public void configure(StreamsConfigurator configurator) {
    TupleSchema schema = new TupleSchemaBuilder().add("A", Integer.class).create();
    configurator.getDefaultTupleInputStream().setSchema(schema);
    configurator.getDefaultTupleOutputStream().setSchema(schema);
  }

  public void process(Tuple tuple, TupleContext context, OutputCollector collector) {
    // Unboxes A, adds 10 and emits a new tuple, so A=7 is emitted as A=17. An absent A throws
    // NullPointerException on unboxing.
    collector.add(new TupleBuilder().set("A", (Integer) tuple.get("A") + 10).create());
  }
}
