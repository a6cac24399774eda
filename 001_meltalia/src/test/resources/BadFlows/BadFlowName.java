package BadFlows;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

/**
 * A flow whose name holds characters of every kind that a name should not.
 */
public class BadFlowName implements Flow {
  public void configure(FlowSpecifier specifier) {
    // The name holds space, slash, backslash, colon, wildcards, quote, angle brackets, pipe,
    // percent, dot and hash; everything else is valid.
    specifier.name("Bad Flow/Name\\:*?\"<>|%.#");
    specifier.email("me@company.example");
    specifier.application("badflows");
    specifier.flowlet("source", IntegerGeneratingSource.class, 1);
    specifier.flowlet("compute", ConstantAddingIntegerCompute.class, 1);
    specifier.flowlet("sink", SumIntegerSink.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
  }
}
