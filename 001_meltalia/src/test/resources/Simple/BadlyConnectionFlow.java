package Simple;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

/**
 * Leaves the sink unconnected; the schemas of the one connection still match.
 */
public class BadlyConnectionFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("badlyconnected");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", SimpleSinkFlowlet.class, 1);
    // The sink has no incoming connection and compute's output goes nowhere; the flowlets and
    // schemas are otherwise those of MyFlow.
    specifier.connection("source", "compute");
  }
}
