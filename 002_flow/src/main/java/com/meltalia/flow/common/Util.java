package com.meltalia.flow.common;

import com.meltalia.flow.manager.stubs.EntityType;
import com.meltalia.flow.manager.stubs.FlowIdentifier;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for flow short names, sleeping and polling.
 */
public class Util {

  /**
   * Log handler.
   */
  public static final Logger Log = LoggerFactory.getLogger(Util.class);

  /**
   * Returns the shortname of a flow using the <code>FlowIdentifier</code>
   * information specified.
   * @param id of the flow.
   * @return short name of flow.
   */
  public static String toShortName(FlowIdentifier id) {
    // The form is "flow:account:app:flow:TYPE:version". Parts are URL-encoded so a ':' inside a
    // name is escaped, and null parts become empty. For example ("a","b","c",FLOW,1) gives
    // "flow:a:b:c:FLOW:1". getType() must not be null.
    return Joiner.on(':').useForNull("")
      .join("flow", escape(id.getAccountId()),
        escape(id.getApplicationId()),
        escape(id.getFlowId()),
        escape(id.getType().name()),
        id.getVersion());
  }

  /**
   * This method takes a short name of a flow, constructed by the using the
   * method {@link #toShortName(FlowIdentifier)} and then returns then
   * return a flow identifier.
   *
   * @param shortname of the flow
   * @return flow identifier constructed from short name
   */
  public static FlowIdentifier fromShortName(final String shortname)
    throws IllegalArgumentException {
    // An empty trailing field is dropped by split, so a string with an empty version field fails
    // the 6-field check.
    final String[] fragments = shortname.split(":");
    if (fragments.length != 6) {
      throw new IllegalArgumentException(
        "Invalid flow id '" + shortname + "': Expecting 6 fields but found " +
          fragments.length + "."
      );
    }
    if (!"flow".equals(fragments[0])) {
      throw new IllegalArgumentException(
        "Invalid flow id '" + shortname + "': Must start with 'flow:'."
      );
    }
    // An empty field is read back as null, which matches how toShortName writes nulls.
    final String accountId = fragments[1].isEmpty()
      ? null : unescape(fragments[1]);
    final String applicationId = fragments[2].isEmpty()
      ? null : unescape(fragments[2]);
    final String flowId = fragments[3].isEmpty()
      ? null : unescape(fragments[3]);
    final String type = fragments[4].isEmpty()
      ? null : unescape(fragments[4]);
    int version;
    try {
      version = Integer.valueOf(fragments[5]);
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(
        "Invalid flow id '" + shortname + "': '" + fragments[5] +
          "' is not an integer."
      );
    }
    if (type == null) {
      throw new IllegalArgumentException(
        "Invalid flow id '" + shortname + "': the type is empty."
      );
    }
    FlowIdentifier identifier
      = new FlowIdentifier(accountId, applicationId, flowId, version);
    identifier.setType(EntityType.valueOf(type));
    identifier.setAccountId(accountId);
    return identifier;
  }


  private static String escape(final String original) {
    try {
      return original == null ? null
        : URLEncoder.encode(original, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.error("Cannot URL encode '" + original + "'with UTF-8:" +
        e.getMessage());
      throw new RuntimeException("Cannot URL encode '" + original +
        "'with UTF-8. ", e);
    }
  }

  private static String unescape(final String escaped) {
    try {
      return URLDecoder.decode(escaped, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      Log.error("Cannot URL decode '" + escaped + "'with UTF-8:" +
        e.getMessage());
      throw new RuntimeException("Cannot URL encode '" + escaped +
        "'with UTF-8. ", e);
    }
  }

  /**
   * Sleeps for specified time.
   * 
   * @param milliseconds to sleep
   * @param nanoseconds to sleep additionally
   */
  public static void sleep(long milliseconds, int nanoseconds) {
    Preconditions.checkArgument(milliseconds >= 0);
    Preconditions.checkArgument(nanoseconds >= 0);

    try {
      Thread.sleep(milliseconds, nanoseconds);
    } catch(InterruptedException e) {
      // The sleep ends early; the interrupt flag is restored for the caller.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Sleeps for specified time
   * @param milliseconds to sleep
   */
  public static void sleep(long milliseconds) {
    Preconditions.checkArgument(milliseconds >= 0);
    sleep(milliseconds, 0);
  }

  /**
   * Waits for a function to return true with provided timeout.
   *
   * Method is useful in cases such as:
   *  - Waits for a flow to change state to a particular state
   *  - Waiting for a specific metric to hit a particular value.
   *  - .. and so on. basically anything that can be expressed as a callable
   * function.
   *
   * @param timeOutInMillis specifies the timeout for this method to return.
   * @param sleepInMillis how long should we sleep between successive runs.
   * @param function that we will be executing.
   * @return true if the timeout was reached or the thread was interrupted; false if the function
   *         returned true.
   */
  public static boolean WatchWithTimeout(int timeOutInMillis, int sleepInMillis,
                                         Function<Long, Boolean> function) {
    Preconditions.checkArgument(timeOutInMillis >= 0);
    Preconditions.checkArgument(sleepInMillis >= 0);
    Preconditions.checkNotNull(function);

    StopWatch watch = new StopWatch();
    watch.start();
    boolean timeoutReached = true;

    // The function is called at least once only when the timeout is above zero. With a timeout of
    // 0 the method returns true at once. A sleep of 0 makes the loop poll without pausing.
    while(watch.getTime() < timeOutInMillis && !Thread.currentThread().isInterrupted()) {
      // The function receives the milliseconds elapsed so far.
      boolean status = function.apply(watch.getTime());

      if(status) {
        timeoutReached = false;
        break;
      }
      // Sleep before retrying again.
      sleep(sleepInMillis);
    }

    watch.stop();

    return timeoutReached;
  }
}
