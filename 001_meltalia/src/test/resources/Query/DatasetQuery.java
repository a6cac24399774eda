/*
 * A JSON query provider for service counter that also declares the dataset counts of type table.
 * It answers no method successfully.
 */
package Query;

import com.meltalia.api.query.QueryProvider;
import com.meltalia.api.query.QueryProviderContentType;
import com.meltalia.api.query.QueryProviderResponse;
import com.meltalia.api.query.QuerySpecifier;

import java.util.Map;

/**
 * Service "counter" with a dataset "counts" of type "table"; every method fails.
 */
public class DatasetQuery extends QueryProvider {
  public void configure(QuerySpecifier specifier) {
    specifier.service("counter");
    specifier.type(QueryProviderContentType.JSON);
    specifier.provider(DatasetQuery.class);
    specifier.dataset("counts", "table");
  }

  public QueryProviderResponse process(String method, Map<String, String> arguments) {
    // Returns a FAILED status with null data. A null method name yields the message "No method
    // null".
    return new QueryProviderResponse(QueryProviderResponse.Status.FAILED, "No method " + method, null);
  }
}
