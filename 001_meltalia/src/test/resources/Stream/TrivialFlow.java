/*
 * A flow named trivial in application e2e, made of one flowlet fed straight from the flow's
 * default input stream.
 */
package Stream;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

public class TrivialFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("trivial");
    specifier.email("me@company.example");
    specifier.application("e2e");
    specifier.flowlet("upper", TrivialStreamFlowlet.class, 1);
    // No flowlet-to-flowlet connections exist, so the flow's input is upper's only source.
    specifier.input("upper");
  }
}
