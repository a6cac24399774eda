/*
 * Checks with JUnit that FieldImpl equality depends on both name and type and holds in either
 * direction, and that a null name or type makes the constructor throw NullPointerException. All
 * cases read the same static fixture fields and need no call order.
 */
package com.meltalia.api.flow.flowlet.builders;

import com.meltalia.api.flow.flowlet.Field;

import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Assert;
import org.junit.Test;

public class FieldImplTest {

  /**
   * Test data fixture.
   */
  private static class Fixture {
    /**
     * f1 and f4 match in name and type; f3 differs from f1 only in type; f2 differs in both.
     */
    static Field f1 = new FieldImpl("a", String.class);
    static Field f2 = new FieldImpl("b", Map.class);
    static Field f3 = new FieldImpl("a", ConcurrentLinkedQueue.class);
    static Field f4 = new FieldImpl("a", String.class);
  }

  @Test
  public void testSimple() {
    Assert.assertTrue(Fixture.f1.equals(Fixture.f4));
    Assert.assertTrue(Fixture.f4.equals(Fixture.f1));
  }

  @Test
  public void testIncompatibility() {
    // should be incompatible because of the difference name.
    Assert.assertFalse(Fixture.f1.equals(Fixture.f2));
    // Each pair is checked both ways because equals must be symmetric.
    Assert.assertFalse(Fixture.f2.equals(Fixture.f1));

    // Should be incompatible because of the difference in type.
    Assert.assertFalse(Fixture.f1.equals(Fixture.f3));
    Assert.assertFalse(Fixture.f3.equals(Fixture.f1));
  }

  @Test(expected = NullPointerException.class)
  public void testNameNullPointerException() {
    new FieldImpl(null, String.class);
  }

  @Test(expected = NullPointerException.class)
  public void testClassNullPointerException() {
    new FieldImpl("Y", null);
  }
}
