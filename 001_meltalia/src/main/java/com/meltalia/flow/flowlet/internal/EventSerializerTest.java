package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Event;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Assert;
import org.junit.Test;

/**
 *
 * Tests for EventSerializer
 *
 */
public class EventSerializerTest {

  // Utility for binary data
  static byte[] cafebabe = new byte[] { (byte)0xca, (byte)0xfe, (byte)0xba, (byte)0xbe };
  /**
   * Its content differs from cafebabe, so the reuse test can tell two consecutive events apart.
   */
  static byte[] deadbeef = new byte[] { (byte)0xde, (byte)0xad, (byte)0xbe, (byte)0xef };

  /**
   * Create an event with just body and headers, check serialization
   */
  @Test
  public void testSerializeDeserialize() {
    // helper to verify ser+deserializtion
    Event event1 = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setHeader("owner", "jon")
        .setBody(cafebabe)
        .create();
    // Each round trip relies on Event.equals comparing headers and body by content, since the
    // deserialized event is a new object.
    byte[] bytes = new EventSerializer().serialize(event1);
    Assert.assertNotNull(bytes);
    Event event2 = new EventSerializer().deserialize(bytes);
    Assert.assertEquals(event1, event2);
  }

  /**
   * Create an event with just body, check ser+deser
   */
  @Test
  public void testSerializeDeserializeNoHeaders() {
    Event event1 = new EventBuilder()
        .setBody(cafebabe)
        .create();
    byte[] bytes = new EventSerializer().serialize(event1);
    Assert.assertNotNull(bytes);
    Event event2 = new EventSerializer().deserialize(bytes);
    Assert.assertEquals(event1, event2);
  }

  /**
   * Create an event with just a head, check ser+deser
   */
  @Test
  public void testSerializeDeserializeNoBody() {
    Event event1 = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setHeader("owner", "jon")
        .create();
    byte[] bytes = new EventSerializer().serialize(event1);
    Assert.assertNotNull(bytes);
    Event event2 = new EventSerializer().deserialize(bytes);
    Assert.assertEquals(event1, event2);
  }

  /**
   * Create an event w/o a head or a body, check ser+deser
   */
  @Test
  public void testSerializeDeserializeEmptyEvent() {
    // An event with neither headers nor body must still serialize to a non-null array and come
    // back equal.
    Event event1 = new EventBuilder().create();
    byte[] bytes = new EventSerializer().serialize(event1);
    Assert.assertNotNull(bytes);
    Event event2 = new EventSerializer().deserialize(bytes);
    Assert.assertEquals(event1, event2);
  }

  /**
   * Create two events with same serializer/deserializer objects
   */
  @Test
  public void testReuseSerializer() {
    Event event1 = new EventBuilder()
        .setHeader("cat", "pfunk")
        .setHeader("owner", "jon")
        .setBody(cafebabe)
        .create();
    EventSerializer serializer = new EventSerializer();
    byte[] bytes = serializer.serialize(event1);
    Assert.assertNotNull(bytes);
    // Separate serializer and deserializer instances are each used twice, so any state they keep
    // between calls must not leak into the second event.
    EventSerializer deserializer = new EventSerializer();
    Event event2 = deserializer.deserialize(bytes);
    Assert.assertEquals(event1, event2);
    Event event3 = new EventBuilder()
        .setHeader("cat", "garfield")
        .setHeader("owner", "schrodinger")
        .setBody(deadbeef)
        .create();
    bytes = serializer.serialize(event3);
    Assert.assertNotNull(bytes);
    Event event4 = deserializer.deserialize(bytes);
    Assert.assertEquals(event3, event4);
  }
  /**
   * Test that an event that is not of the default implementation cannot be
   * serialized.
   */
  @Test
  public void testOtherImpl() {
    new EventBuilder()
        .setHeader("k", "v")
        .setBody(new byte[0])
        .create();
    // This anonymous Event is not built by EventBuilder; getHeaders returns null, so nothing about
    // it can be serialized through the headers map.
    Event event2 = new Event() {
      Map<String, String> map = new TreeMap<String, String>();
      public Map<String, String> getHeaders() { map.put("k", "v"); return null; }
      public boolean hasHeader(String name) { return "k".equals(name); }
      public String getHeader(String name) { return "k".equals(name) ? "v" : null; }
      public byte[] getBody() { return new byte[0]; }
    };
    // serialize returns null rather than throwing for an Event implementation it does not support.
    Assert.assertNull(new EventSerializer().serialize(event2)); // not a compatible impl
  }
}
