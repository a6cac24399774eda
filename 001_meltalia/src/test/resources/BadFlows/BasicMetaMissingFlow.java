/*
 * Declares a three-flowlet chain, source to compute to sink, but never sets a name, email or
 * application, so the specifier gets only flowlets and connections.
 */
package BadFlows;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

/**
 * A flow without name, email and application.
 */
public class BasicMetaMissingFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.flowlet("source", IntegerGeneratingSource.class, 1);
    specifier.flowlet("compute", ConstantAddingIntegerCompute.class, 1);
    specifier.flowlet("sink", SumIntegerSink.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
  }
}
