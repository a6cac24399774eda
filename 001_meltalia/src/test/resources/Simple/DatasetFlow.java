/*
 * MyFlow's source, compute and sink chain, plus a dataset declaration. The flow is named
 * withdataset, in application personalization.
 */
package Simple;

import com.meltalia.api.flow.Flow;
import com.meltalia.api.flow.FlowSpecifier;

/**
 * MyFlow's flowlets, with a dataset "counts" of type "table".
 */
public class DatasetFlow implements Flow {
  public void configure(FlowSpecifier specifier) {
    specifier.name("withdataset");
    specifier.email("me@company.example");
    specifier.application("personalization");
    // The flowlets never use this dataset; it only adds a dataset entry to the specification.
    specifier.dataset("counts", "table");
    specifier.flowlet("source", SimpleSourceFlowlet.class, 1);
    specifier.flowlet("compute", SimpleComputeFlowlet.class, 1);
    specifier.flowlet("sink", SimpleSinkFlowlet.class, 1);
    specifier.connection("source", "compute");
    specifier.connection("compute", "sink");
  }
}
