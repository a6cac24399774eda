/*
 * Complete meta data, but the one flowlet's only connection leads back into itself, although the
 * source declares only an output stream.
 */
package BadFlows;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

/**
 * A flow whose single flowlet is connected to itself.
 */
public class SingleFlowletFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("SingleFlowletFlow");
    specifier.email("me@company.example");
    specifier.application("badflows");
    specifier.flowlet("source", IntegerGeneratingSource.class, 1);
    specifier.connection("source", "source");
  }
}
