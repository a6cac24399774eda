/*
 * Checks that Util.toShortName and Util.fromShortName round-trip a FlowIdentifier to an equal
 * object. The cases include null account, application or flow ids and ids containing colons or
 * spaces, and the short name must contain no space or backslash.
 */
package com.meltalia.flow.common;

import com.meltalia.flow.manager.stubs.FlowIdentifier;

import org.junit.Assert;
import org.junit.Test;

public class UtilTest {
  @Test
  public void testShortName() {
    testOneShortName("account", "app", "flow", 1);
    testOneShortName(null, "app", "flow", 1);
    testOneShortName("account", null, "flow", 1);
    testOneShortName("account", "app", null, 1);
    testOneShortName(null, null, "flow", 1);
    testOneShortName("account:", ":", ":flow", 1);
    testOneShortName("account id", "app id", "flow id", 1);
  }

  void testOneShortName(String account, String app, String flow, int version) {
    // The constructor is given "demo", which is then overwritten by setAccountId, so a null
    // account can be tested too.
    FlowIdentifier id = new FlowIdentifier("demo", app, flow, version);
    id.setAccountId(account);
    String shortName = Util.toShortName(id);
    Assert.assertFalse(shortName.contains(" "));
    Assert.assertFalse(shortName.contains("\\"));
    Assert.assertEquals(id, Util.fromShortName(shortName));
  }
}
