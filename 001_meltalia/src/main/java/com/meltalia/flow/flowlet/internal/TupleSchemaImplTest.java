/*
 * Unit tests pinning the equals and hashCode contract of schemas built by TupleSchemaBuilder. They
 * cover both named fields, added as name and type pairs, and positional fields, added as a list of
 * types. Every test reads the static schemas in Fixture, which are built once when the class loads
 * and never changed, so the tests can run in any order. Equality must reject null, a different
 * field count, different types and a different positional type sequence, and equal schemas must
 * report equal hash codes.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.flow.flowlet.TupleSchema;
import com.meltalia.api.flow.flowlet.builders.TupleSchemaBuilder;

import org.junit.Assert;
import org.junit.Test;

public class TupleSchemaImplTest {
  /**
   * Pairs of schemas built separately from the same input let the tests compare distinct
   * instances, so equality cannot pass on reference identity alone.
   */
  static final class Fixture {
    static TupleSchema schemaAB = new TupleSchemaBuilder()
      .add("A", Integer.class).add("B", String.class).create();
    static TupleSchema schemaBA = new TupleSchemaBuilder()
      .add("B", Integer.class).add("A", String.class).create();
    static TupleSchema schemaABSimilar1 = new TupleSchemaBuilder()
      .add("A", Integer.class).add("B", String.class).create();
    /**
     * Same name-to-type pairs as schemaAB (A to Integer, B to String) but added in reverse order;
     * later tests assert it equals schemaAB, so named-field equality must not depend on add order,
     * while schemaBA, which pairs A with String and B with Integer, must not be equal.
     */
    static TupleSchema schemaABSimilar2 = new TupleSchemaBuilder()
      .add("B", String.class).add("A", Integer.class).create();
    static TupleSchema schemaABC = new TupleSchemaBuilder()
      .add("A", Integer.class).add("B", String.class).add("C", Long.class).create();
    static TupleSchema schemaABDiffType = new TupleSchemaBuilder()
      .add("A", String.class).add("B", Integer.class).create();
    /**
     * Positional schemas carry types only; schemaByPosition2 swaps the first two types of
     * schemaByPosition1, which must be enough to break equality and change the hash code.
     */
    static TupleSchema schemaByPosition1 = new TupleSchemaBuilder()
      .add(Integer.class, String.class, Long.class).create();
    static TupleSchema schemaByPosition2 = new TupleSchemaBuilder()
      .add(String.class, Integer.class, Long.class).create();
    static TupleSchema schemaByPosition1Other1 = new TupleSchemaBuilder()
      .add(Integer.class, String.class, Long.class).create();
    static TupleSchema schemaByPosition1Other2 = new TupleSchemaBuilder()
      .add(Integer.class, String.class, Long.class).create();
  }

  @Test
  public void testAdd() throws Exception {
    TupleSchema schema =
      new TupleSchemaBuilder().add("A", Integer.class).add("B", String.class).create();
    // Two chained add calls must yield exactly two entries in getFields.
    Assert.assertTrue(schema.getFields().size() == 2);
  }

  /**
   * Check for non-equality.
   */
  @Test
  public void testIncompatibleTypes() throws Exception {
    // number of entries is not same
    Assert.assertFalse(Fixture.schemaAB.equals(Fixture.schemaABC));
    // ordering of entries is different.
    Assert.assertFalse(Fixture.schemaAB.equals(Fixture.schemaBA));
    // type of values is different
    Assert.assertFalse(Fixture.schemaABDiffType.equals(Fixture.schemaAB));
    // position type is not same.
    Assert.assertFalse(Fixture.schemaByPosition1.equals(Fixture.schemaByPosition2));
    // A positional schema must not equal a named one, even though both start with Integer then
    // String.
    Assert.assertFalse(Fixture.schemaByPosition1.equals(Fixture.schemaAB));
  }

  /**
   * Verify null reference
   */
  @Test
  public void testNullReferences() throws Exception {
    // Named, three-field named and positional schemas must each return false for null rather than
    // throw.
    Assert.assertFalse(Fixture.schemaAB.equals(null));
    Assert.assertFalse(Fixture.schemaABC.equals(null));
    Assert.assertFalse(Fixture.schemaByPosition1.equals(null));
  }

  /**
   * Verify if x.equals(x) is true
   */
  @Test
  public void testEqualsIsReflexive() throws Exception {
    // Separately built but identical schemas must be equal, in both the named and positional
    // forms.
    Assert.assertTrue(Fixture.schemaAB.equals(Fixture.schemaABSimilar1));
    Assert.assertTrue(Fixture.schemaByPosition1.equals(Fixture.schemaByPosition1Other1));
  }

  /**
   * Verify if equality is transistive x.equals(y) = y.equals(x) = true and therefore
   * x.equals(z) should be true.
   */
  @Test
  public void testEqualsIsTransitive() throws Exception {
    Assert.assertTrue(Fixture.schemaAB.equals(Fixture.schemaABSimilar1));
    Assert.assertTrue(Fixture.schemaABSimilar1.equals(Fixture.schemaABSimilar2));
    Assert.assertTrue(Fixture.schemaABSimilar2.equals(Fixture.schemaAB));

    Assert.assertTrue(Fixture.schemaByPosition1.equals(Fixture.schemaByPosition1Other1));
    Assert.assertTrue(Fixture.schemaByPosition1Other1.equals(Fixture.schemaByPosition1Other2));
    Assert.assertTrue(Fixture.schemaByPosition1Other2.equals(Fixture.schemaByPosition1));
  }

  /**
   * Verifies hashCode consistency.
   * @throws Exception
   */
  @Test
  public void testHashCodeConsistency() throws Exception {
    int hashcode = Fixture.schemaAB.hashCode();
    Assert.assertEquals(hashcode, Fixture.schemaAB.hashCode());
    Assert.assertEquals(hashcode, Fixture.schemaAB.hashCode());

    int hashCodeByPosition = Fixture.schemaByPosition1.hashCode();
    Assert.assertEquals(hashCodeByPosition, Fixture.schemaByPosition1.hashCode());
    Assert.assertEquals(hashCodeByPosition, Fixture.schemaByPosition1.hashCode());
  }

  @Test
  public void testTwoSameObjectHashCode() throws Exception {
    // Equal schemas must hash alike, including schemaABSimilar2, whose fields were added in the
    // other order.
    Assert.assertEquals(Fixture.schemaAB.hashCode(), Fixture.schemaABSimilar1.hashCode());
    Assert.assertEquals(Fixture.schemaAB.hashCode(), Fixture.schemaABSimilar2.hashCode());

    Assert.assertEquals(Fixture.schemaByPosition1.hashCode(), Fixture.schemaByPosition1Other1.hashCode());
    Assert.assertEquals(Fixture.schemaByPosition1Other1.hashCode(), Fixture.schemaByPosition1Other2.hashCode());
  }

  @Test
  public void testTwoDifferentObjectHashCode() throws Exception {
    // These schemas are unequal, and the test also requires their hashes to differ, which equals
    // alone does not demand.
    Assert.assertTrue(Fixture.schemaAB.hashCode() != Fixture.schemaABC.hashCode());
    Assert.assertTrue(Fixture.schemaByPosition1.hashCode() != Fixture.schemaByPosition2.hashCode());
  }
}
