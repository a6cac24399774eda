/*
 * A complete flow in application goodflows made of a single source flowlet, with no connections
 * and no sink.
 */
package GoodFlows;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

public class FlowWithSingleFlowlet implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("FlowWithSingleFlowlet");
    specifier.email("me@company.example");
    specifier.application("goodflows");
    specifier.flowlet("source", NumberGeneratingSource.class, 1);
  }
}
