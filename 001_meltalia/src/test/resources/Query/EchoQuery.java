/*
 * A JSON query provider for service echo with a 1000 timeout. Its methods exercise success,
 * timeout and failure.
 */
package Query;

import com.meltalia.api.query.QueryProvider;
import com.meltalia.api.query.QueryProviderContentType;
import com.meltalia.api.query.QueryProviderResponse;
import com.meltalia.api.query.QuerySpecifier;

import java.util.Map;

/**
 * Service "echo": "say" answers its "text" argument as JSON, "sleep" outlasts the 1 s timeout,
 * any other method fails.
 */
public class EchoQuery extends QueryProvider {
  public void configure(QuerySpecifier specifier) {
    specifier.service("echo");
    specifier.type(QueryProviderContentType.JSON);
    specifier.provider(EchoQuery.class);
    // The sleep branch below waits three times this value.
    specifier.timeout(1000);
  }

  public QueryProviderResponse process(String method, Map<String, String> arguments) {
    if ("say".equals(method)) {
      // The text argument is concatenated raw into the JSON, so text=hi gives {"said":"hi"}. A
      // missing text argument gives {"said":"null"}.
      return new QueryProviderResponse(QueryProviderResponse.Status.SUCCESS, null,
                                       "{\"said\":\"" + arguments.get("text") + "\"}");
    }
    if ("sleep".equals(method)) {
      try {
        // Waits 3000 ms, then falls through to the FAILED answer below.
        Thread.sleep(3000);
      } catch (InterruptedException e) {
        // Restores the interrupt flag that catching InterruptedException clears, so the calling
        // thread can still see the interrupt.
        Thread.currentThread().interrupt();
      }
    }
    return new QueryProviderResponse(QueryProviderResponse.Status.FAILED, "No method " + method, null);
  }
}
