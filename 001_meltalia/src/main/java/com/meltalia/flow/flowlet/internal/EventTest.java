package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Event;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Test;

/**
 * 
 * Tests for EventBuilder
 *
 */
public class EventTest {

  static byte[] cafebabe = new byte[] { (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe };
  /**
   * This one differs from cafebabe only in its first two bytes and serves as the replacement body
   * in testDuplicate.
   */
  static byte[] deafbabe = new byte[] { (byte)0xde, (byte)0xaf, (byte)0xba, (byte)0xbe };
  static byte[] deadbeef = new byte[] { (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef };
  /**
   * Same bytes as deadbeef but a distinct array, so equality must compare array content, not
   * references.
   */
  static byte[] deadBeef = new byte[] { (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef };

  /**
   * First a simple test to build, read, and verify an event. 
   */
  @Test
  public void testSimple() {
    Event event = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setHeader("owner", "jon")
        .setBody(cafebabe)
        .create();
    // assertEquals on arrays passes here only because the body is the very array that was passed
    // in, not a copy.
    Assert.assertEquals(cafebabe, event.getBody());
    Assert.assertEquals("pfunk", event.getHeader("cat"));
    Assert.assertEquals("jon", event.getHeader("owner"));
    Assert.assertEquals(2, event.getHeaders().size());
    Assert.assertNull(event.getHeader("driver"));
  }

  /**
   * Test that the equals method indeed compares the content
   */
  @Test
  public void testEquality() {
    Event event1 = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setBody(deadbeef)
        .create();
    // important: use deepequals, not !=!
    Event event2 = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setBody(deadBeef)
        .create();
    // Passes only if equals compares body bytes by content, since deadbeef and deadBeef are
    // different array objects.
    Assert.assertEquals(event1, event2);
  }

  /**
   * Test that additional settings of a header really replace that header
   */
  @Test
  public void testDuplicate() {
    Event event = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setHeader("cat", "garfield") // replaces the previous value of cat
        .setBody(cafebabe)
        .setBody(deafbabe) // replaces the previous body
        .create();
    Assert.assertEquals(deafbabe, event.getBody());
    Assert.assertEquals("garfield", event.getHeader("cat"));
    // Setting a header twice keeps one entry, so the count stays at 1.
    Assert.assertEquals(1, event.getHeaders().size());
  }

  /**
   * Test that the builder can be reused
   */
  @Test
  public void testReuseBuilder() {
    EventBuilder builder = new EventBuilder();
    Event event1 = builder
        .setHeader("cat", "pfunk")
        .setHeader("owner", "jon")
        .setBody(cafebabe)
        .create();
    // create() can be called again without reset and yields a new, equal event; the builder keeps
    // its state between calls.
    Event event2 = builder.create(); // should be identical to event1
    // reset() clears both headers and body, so event3 has a null body.
    Event event3 = builder.reset() // start over again!
        .setHeader("owner", "schrodinger")
        .create();
    // Headers set before this call persist, so event4 keeps owner=schrodinger and gains the new
    // body.
    Event event4 = builder.setBody(deadbeef)  // replace body of event3
        .create();
    Assert.assertEquals(event1, event2);
    // Equal events must still be distinct objects.
    Assert.assertTrue(event1 != event2);
    Assert.assertEquals("schrodinger", event3.getHeader("owner"));
    Assert.assertNull(event3.getBody());
    Assert.assertEquals(deadbeef, event4.getBody());
  }

  /**
   * Test that order of headers does not matter
   */
  @Test
  public void testOrder() {
    Event e1 = new EventBuilder()
        .setHeader("header1", "value1")
        .setHeader("header2", "value2")
        .setBody(cafebabe)
        .create();
    Event e2 = new EventBuilder()
        .setHeader("header2", "value2")
        .setBody(cafebabe)
        .setHeader("header1", "value1")
        .create();
    // Equality ignores the order in which headers and body were set.
    Assert.assertEquals(e1,  e2);
  }
  /**
   * We write a quick Event impl to make sure it compares correctly against
   * the default (optimized) implementation
   */
  @Test
  public void testOtherImpl() {
    Event event1 = new EventBuilder()
        .setHeader("k", "v")
        .setBody(new byte[0])
        .create();
    Event event2 = new Event() {
      Map<String, String> map = new TreeMap<String, String>();
      public Map<String, String> getHeaders() { map.put("k", "v"); return null; }
      public boolean hasHeader(String name) { return "k".equals(name); }
      public String getHeader(String name) { return "k".equals(name) ? "v" : null; }
      public byte[] getBody() { return new byte[0]; }
    };
    // The builder's event is never equal to a foreign implementation, even with the same header
    // and body content.
    Assert.assertFalse(event1.equals(event2));
  }
}
