/*
 * Checks equality, hashing and positional access for both forms of tuple that TupleBuilder
 * produces: positional tuples from set(values...) and named tuples from chained set(name, value)
 * calls. Fixture holds static tuples that are built once and shared by all tests. Several are
 * identical copies, so the tests can check that equals is reflexive, symmetric and transitive.
 * Others differ in value order or field names, so the tests can check inequality.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;

import org.junit.Assert;
import org.junit.Test;

public class TupleImplTest {

  private static class Fixture {
    static Tuple indexTuple1 = new TupleBuilder().set(1L, 0.1F, "woot").create();

    static Tuple indexTuple11 = new TupleBuilder().set(1L, 0.1F, "woot").create();
    static Tuple indexTuple12 = new TupleBuilder().set(1L, 0.1F, "woot").create();

    /**
     * The same values as indexTuple1 with the first two swapped, so the types differ position by
     * position (Float against Long), and equality must fail.
     */
    static Tuple indexTuple2 = new TupleBuilder().set(0.1F, 1L, "woot").create();


    static Tuple nTuple1 = new TupleBuilder().set("A", 1L).set("B", 0.1F).set("C", "woot").create();

    static Tuple nTuple11 = new TupleBuilder().set("A", 1L).set("B", 0.1F).set("C", "woot").create();
    static Tuple nTuple12 = new TupleBuilder().set("A", 1L).set("B", 0.1F).set("C", "woot").create();

    /**
     * The same name-value pairs as nTuple1 set in a different order; the tests expect them to be
     * equal, so named tuples must compare by name and not by insertion order.
     */
    static Tuple nTuple2 = new TupleBuilder().set("B", 0.1F).set("A", 1L).set("C", "woot").create();

    /**
     * Different names and a different string value from nTuple1, used to check that equals fails
     * in both directions.
     */
    static Tuple nTuple3 = new TupleBuilder().set("X", 0.1F).set("Y", 1L).set("Z", "diff").create();
  }

  @Test
  public void testIndexRetrieval() throws Exception {
    // Wrapping in TupleInternalImpl gives positional access. The expected values show that at
    // counts from 1: at(1) is 1L, at(2) is 0.1F and at(3) is "woot", in the order they were set.
    TupleInternal t = new TupleInternalImpl(Fixture.indexTuple1);

    Long    l = (Long)   t.at(1);
    Float   f = (Float)  t.at(2);
    String  s = (String) t.at(3);

    // assertEquals compares with equals, so freshly boxed values and a new String match by value.
    Assert.assertEquals(new Long(1L),     l);
    Assert.assertEquals(new Float(0.1F),  f);
    Assert.assertEquals(new String("woot"),  s);
  }

  @Test
  public void testIndexReflexive() throws Exception {
    Assert.assertTrue(Fixture.indexTuple1.equals(Fixture.indexTuple1));
    Assert.assertTrue(Fixture.indexTuple2.equals(Fixture.indexTuple2));
  }

  @Test
  public void testIndexIncompatibleTypes() throws Exception {
    // Both directions are checked, so a one-sided equals would also fail here.
    Assert.assertFalse(Fixture.indexTuple1.equals(Fixture.indexTuple2));
    Assert.assertFalse(Fixture.indexTuple2.equals(Fixture.indexTuple1));
  }

  @Test
  public void testIndexEqualsIsTransitive() throws Exception {
    Assert.assertTrue(Fixture.indexTuple1.equals(Fixture.indexTuple11));
    Assert.assertTrue(Fixture.indexTuple11.equals(Fixture.indexTuple12));
    Assert.assertTrue(Fixture.indexTuple12.equals(Fixture.indexTuple1));
  }

  @Test
  public void testIndexNull() throws Exception {
    // equals(null) must return false rather than throw.
    Assert.assertFalse(Fixture.indexTuple1.equals(null));
  }


  @Test
  public void testNamedDifferentSettingOrder() throws Exception {
    Assert.assertTrue(Fixture.nTuple1.equals(Fixture.nTuple2));
    Assert.assertTrue(Fixture.nTuple2.equals(Fixture.nTuple1));
  }

  @Test
  public void testNamedReflexive() throws Exception {
    Assert.assertTrue(Fixture.nTuple1.equals(Fixture.nTuple1));
    Assert.assertTrue(Fixture.nTuple2.equals(Fixture.nTuple2));
  }

  @Test
  public void testNamedIncompatibleTypes() throws Exception {
    Assert.assertFalse(Fixture.nTuple1.equals(Fixture.nTuple3));
    Assert.assertFalse(Fixture.nTuple3.equals(Fixture.nTuple1));
  }

  @Test
  public void testNamedEqualsIsTransitive() throws Exception {
    Assert.assertTrue(Fixture.nTuple1.equals(Fixture.nTuple11));
    Assert.assertTrue(Fixture.nTuple11.equals(Fixture.nTuple12));
    Assert.assertTrue(Fixture.nTuple12.equals(Fixture.nTuple1));
  }

  @Test
  public void testNamedHashCodeConsistency() throws Exception {
    // Only repeated calls on the same tuple are compared; this test does not check that equal
    // tuples such as nTuple1 and nTuple2 share a hash code.
    int hashCode = Fixture.nTuple1.hashCode();

    Assert.assertEquals(hashCode, Fixture.nTuple1.hashCode());
    Assert.assertEquals(hashCode, Fixture.nTuple1.hashCode());
  }

  @Test
  public void testIndexHashCodeConsistencey() throws Exception {
    int hashCode = Fixture.indexTuple1.hashCode();
    Assert.assertEquals(hashCode, Fixture.indexTuple1.hashCode());
  }
}
