/*
 * The well-formed flow correct in application personalization. Its default-stream chain joins
 * matching schemas: the source emits A and B, compute reads A and B and emits A, B and D, and the
 * sink reads A, B and D.
 */
package Simple;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

public class MyFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("correct");
    specifier.email("me@company.example");
    specifier.application("personalization");
    specifier.flowlet("source", SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
  }
}
