/*
 * Round-trip tests for TupleSerializer: tuples built with TupleBuilder are turned into bytes and
 * read back. The tuples hold primitives, nested objects, maps, subclass instances, a
 * self-referencing type and a write operation, and classes are registered on the serializer before
 * use. One test pushes the bytes through an in-memory queue using an OperationExecutor from Guice.
 * Two tests split serialized bytes with TupleMetaDataAnnotator into operation ids and tuple bytes,
 * then rebuild a dequeue payload that supplies values for those ids. The nested classes are the
 * test payloads, and ProductMeta also carries its own byte layout and a JSON round trip through
 * Gson.
 */
package com.meltalia.flow.flowlet.internal;

import com.meltalia.api.data.Increment;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.api.flow.flowlet.Tuple;
import com.meltalia.api.flow.flowlet.builders.TupleBuilder;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.data.operation.ttqueue.DequeueResult;
import com.meltalia.data.operation.ttqueue.QueueConfig;
import com.meltalia.data.operation.ttqueue.QueueConsumer;
import com.meltalia.data.operation.ttqueue.QueueDequeue;
import com.meltalia.data.operation.ttqueue.QueueEnqueue;
import com.meltalia.data.operation.ttqueue.QueueEntryPointer;
import com.meltalia.data.operation.ttqueue.QueuePartitioner;
import com.meltalia.data.runtime.DataFabricModules;
import com.meltalia.data.util.TupleMetaDataAnnotator;
import com.meltalia.flow.flowlet.annotation.TupleSerializable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;
import org.junit.Test;

public class TupleSerializerTest {
  /** Test classes for serialization */
  public static interface SimpleSerializable {

    /**
     * Writes the object's fields into a byte array; fromBytes must read the same layout back.
     */
    byte[] toBytes();

    /**
     * Fills this instance from bytes written by toBytes and returns it.
     */
    ProductMeta fromBytes(byte[] serializedProductMeta);
  }

  /**
   * Non-static inner class, so each Person, Employee and Manager holds a reference to the
   * enclosing test instance.
   */
  class Person {
    private String name;
    private int age;
    private char gender;

    public Person(String name) {
      this.name = name;
    }
    
    public void setAge(int age) {
      this.age=age;
    }
    
    public void setGender(char gender) {
      this.gender=gender;
    }
    
    public void setName(String name) {
      this.name=name;
    }
    
    public int getAge() {
      return this.age;
    }
    
    public char getGender() {
      return this.gender;
    }
    
    public String getName() {
      return this.name;
    }
  }
  
  class Employee extends Person {
    /**
     * Starts at -1 until the constructor overwrites it.
     */
    private int id=-1;
    
    Employee(String name, int id) {
      super(name);
      this.id=id;
    }
    
    public void setId(int id) {
      this.id=id;
    }

    public int getId() {
      return this.id;
    }

  }
  
  class Manager extends Person {
    private int directCnt;
    /**
     * Holds Employee objects, so a serialized Manager reaches a list of another Person subclass.
     */
    private List<Employee> employees = Lists.newArrayList();
    
    Manager(String name) {
      super(name);
    }
    
    public void setDirectCnt(int directCnt) {
      this.directCnt=directCnt;
    }
    
    public int getDirectCnt() {
      return directCnt;
    }
    
    public void addEmployee(Employee employee) {
      this.employees.add(employee);
    }

    public Employee getEmployee(int index) {
      return this.employees.get(index);
    }
  }
  
  private static class MyObjectClass {
    private final int k = 0;
  }
  
  /**
   * Mixes a nested object, an int, a String, a byte array and a public String array, all set by
   * initializers; the test checks only i and s after deserialization.
   */
  private static class MySimpleClass {

    private final MyObjectClass myObjectClass = new MyObjectClass();
    private final int i = 10;
    private final String s = "MySimpleClass";
    private final byte[] foo = "woow!".getBytes();
    public final String[] si = { "foo", "woo" };

    public int getInt() {
      return i;
    }

    public String getString() {
      return s;
    }

    public byte[] getFoo() {
      return foo;
    }
  }

  /**
   * Nests MySimpleClass and a map; the annotation names TreeMap as the type for the maps field,
   * and entries added with addToMap must read back through getValue after a round trip.
   */
  private static class MyComplexClass {
    private final MySimpleClass clazz = new MySimpleClass();
    @TupleSerializable(type = TreeMap.class)
    private final Map<String, String> maps = Maps.newTreeMap();

    public void addToMap(String key, String value) {
      this.maps.put(key, value);
    }

    public String getValue(String key) {
      return this.maps.get(key);
    }
  }

  private static class MyComplexClassFieldsReordered {
    private final Map<String, String> maps = Maps.newHashMap();
    private final MySimpleClass clazz = new MySimpleClass();

    public void addToMap(String key, String value) {
      this.maps.put(key, value);
    }
  }

  /**
   * The next field has the same type as its owner, so registration has to deal with a type that
   * refers back to itself.
   */
  private static class Node {
    @TupleSerializable(type = Node.class)
    private Node next;
  }

  @Test
  public void testRegisterOfSelfReferencingClassEnds() throws Exception {
    // Passes if register returns without error for the self-referencing Node class.
    new TupleSerializer(true).register(Node.class);
  }

  private static class Fixture {
    /**
     * indexTuple1 sets values by position, while nTuple1 sets the same three values under the
     * names A, B and C.
     */
    static Tuple indexTuple1 = new TupleBuilder().
      set(1L, 0.1F, "woot").create();
    static Tuple nTuple1 = new TupleBuilder().
      set("A", 1L).set("B", 0.1F).set("C", "woot").create();
    /**
     * Field B holds a MySimpleClass, which the test using t2 registers before serializing.
     */
    static Tuple t2 = new TupleBuilder().
      set("A", 1L).set("B", new MySimpleClass()).create();
    static Tuple t3 = new TupleBuilder()
      .set("A", new MyComplexClass())
      .create();
  }

  @Test
  public void testSerDeOfIndexedTupleSimpleTypes() throws Exception {
    // One serializer handles both positional and named tuples, and each must deserialize to a
    // tuple equal to its source.
    TupleSerializer serializer = new TupleSerializer(true);
    byte[] b1 = serializer.serialize(Fixture.indexTuple1);
    byte[] b2 = serializer.serialize(Fixture.nTuple1);

    Tuple tuple1 = serializer.deserialize(b1);
    Assert.assertTrue(tuple1.equals(Fixture.indexTuple1));

    Tuple tuple2 = serializer.deserialize(b2);
    Assert.assertTrue(tuple2.equals(Fixture.nTuple1));
  }

  @Test
  public void testSerDeOfIndexedTupleSimpleClassTypesWithRegistration() throws Exception {
    TupleSerializer serializer = new TupleSerializer(true);
    serializer.register(MySimpleClass.class);

    byte[] b1 = serializer.serialize(Fixture.t2);
    Assert.assertNotNull(b1);

    Tuple t21 = serializer.deserialize(b1);
    // Field B comes back as a MySimpleClass whose initializer values 10 and "MySimpleClass"
    // survive the round trip.
    MySimpleClass cl = (MySimpleClass) t21.get("B");
    Assert.assertTrue(cl.getInt() == 10 && cl.getString().equals("MySimpleClass"));
  }

  @Test
  public void testSerDeofComplexClassTypes() throws  Exception {
    TupleSerializer serializer = new TupleSerializer(true);
    serializer.register(MyComplexClass.class);

    MyComplexClass myComplexClass = new MyComplexClass();
    myComplexClass.addToMap("1","2");
    myComplexClass.addToMap("2","3");
    myComplexClass.addToMap("3","4");
    // Keys 1, 2 and 3 map to 2, 3 and 4, and each pair is checked after the round trip.
    Tuple t4 = new TupleBuilder().set("A",myComplexClass).create();
    byte[] b1 = serializer.serialize(t4);

    Assert.assertNotNull(b1);
    Tuple tuple = serializer.deserialize(b1);
    MyComplexClass deserializedClass = (MyComplexClass)tuple.get("A");
    Assert.assertNotNull(deserializedClass);

    Assert.assertTrue(deserializedClass.getValue("1").equals("2"));
    Assert.assertTrue(deserializedClass.getValue("2").equals("3"));
    Assert.assertTrue(deserializedClass.getValue("3").equals("4"));

  }

  @Test
  public void testTupleSerializationWithSuperClasses() throws Exception {
    Employee e1 = new Employee("me",1);
    Employee e2 = new Employee("you",2);
    Employee e3 = new Employee("all",3);
    Employee e4 = new Employee("others",4);
    Manager m1 = new Manager("master-me");
    m1.addEmployee(e1);
    m1.addEmployee(e2);
    Tuple tuple = new TupleBuilder()
      .set("E1", e1).set("E2", e2)
      .set("E3", e3).set("E4", e4).set("M1",m1)
      .create();

    // Manager and Employee are registered before serializing; the base class Person is not
    // registered directly.
    TupleSerializer serializer = new TupleSerializer(false);
    serializer.register(Manager.class);
    serializer.register(Employee.class);

    byte[] b = serializer.serialize(tuple);
    Assert.assertNotNull("Successfull serialization of complex abstract objects", b);

    Tuple tuple1 = new TupleBuilder().set("M1",m1).create();
    // A fresh serializer registers only Manager, yet the manager still holds Employee objects in
    // its list; the test checks only that bytes come out.
    TupleSerializer serializer3 = new TupleSerializer(false);
    serializer3.register(Manager.class);
    byte[] b1 = serializer3.serialize(tuple1);
    Assert.assertNotNull(b1);
  }
  /**
   * Tests deserialization of header information
   */
  @Test
  public void testDeserializationOfTuples() throws Exception {
     TupleSerializer serializer = new TupleSerializer(true);
     Tuple tuple1 = new TupleBuilder().set("A", "Hi").set("B", new Integer(1)).create();
     // Wraps the tuple and sets a queue entry pointer on the wrapper; only getTuple is serialized,
     // and the deserialized result must equal it.
     TupleInternal tuple = new TupleInternalImpl(tuple1);
     tuple.setPointer(new QueueEntryPointer("A".getBytes(), 1L, 1L));
     byte[] b = serializer.serialize(tuple.getTuple());
     Tuple t = serializer.deserialize(b);
     Assert.assertTrue(tuple.getTuple().equals(t));
  }


  @Test
  public void testSerializationAndDeserializationWithOperationExecutor() throws Exception{
    // In-memory data fabric bindings let the queue operations run without external storage.
    Injector injector = Guice.createInjector(
      new DataFabricModules().getInMemoryModules());
    OperationExecutor executor = injector.getInstance(OperationExecutor.class);
    TupleSerializer serializer = new TupleSerializer(true);
    Tuple tuple1 = new TupleBuilder().set("A", "Hi").set("B", new Integer(1)).create();
    TupleInternal tuple = new TupleInternalImpl(tuple1);
    tuple.setPointer(new QueueEntryPointer("A".getBytes(), 1L, 1L));
    byte[] b = serializer.serialize(tuple.getTuple());
    // Enqueues the serialized bytes on the queue named A, the same name the dequeue below reads
    // from.
    executor.execute(OperationContext.DEFAULT, new QueueEnqueue("A".getBytes(), b));

    Thread.sleep(10);

    DequeueResult result = executor.execute(
      OperationContext.DEFAULT,
      new QueueDequeue("A".getBytes(), new QueueConsumer(1,1L,1), new QueueConfig(QueuePartitioner.PartitionerType.RANDOM,true)));
    byte[] c = result.getValue();
    // Bytes from the dequeue go straight back into the serializer that produced them.
    Tuple tupleOut = serializer.deserialize(c);

    tupleOut.equals(tuple.getTuple());
  }

  /**
   * Tests single operations enqueue and dequeue.
   * @throws Exception
   */
  @Test
  public void testEnqueueDequeueWithSingleOperationsInTuple() throws Exception {
    // Setup operations to enqueued with tuple.
    List<WriteOperation> operations = new ArrayList<WriteOperation>();
    // The Increment itself is placed in tuple field C below.
    Increment inc = new Increment(Bytes.toBytes("row"), 1L);
    operations.add(inc);

    Tuple tuple = new TupleBuilder().set("A",1L).set("B", "string")
              .set("C",inc).create();

    TupleSerializer serializer = new TupleSerializer(true);

    byte[] b0 = serializer.serialize(tuple);
    // read splits the serialized bytes into a map of operation ids, keyed by string, and the
    // serialized tuple.
    TupleMetaDataAnnotator.EnqueuePayload enqueuePayload
      = TupleMetaDataAnnotator.EnqueuePayload.read(b0);
    Map<String, Long> operationIds = enqueuePayload.getOperationIds();
    byte[] serializedTuple = enqueuePayload.getSerializedTuple();

    // Setup locations for the operation
    Map<String,Long> values = Maps.newHashMap();
    // Assigns 12 to every operation id; with one Increment in the tuple, field C must then come
    // back as 12L.
    for (Map.Entry<String,Long> operationId : operationIds.entrySet()) {
      values.put(operationId.getKey(), 12L);
    }
    // write joins the id-to-value map with the tuple bytes into a dequeue payload, which
    // deserialize then reads.
    byte[] b1 = TupleMetaDataAnnotator.DequeuePayload.write(values, serializedTuple);
    Tuple tuple1 = serializer.deserialize(b1);
    Long l = (Long)tuple1.get("C");
    // Unboxes the Long to compare it; a null here would throw rather than fail the assertion.
    Assert.assertTrue( l == 12L);
  }


  /**
   * Tests tuple serialization when the tuple carries no operations.
   * @throws Exception
   */
  @Test
  public void testTupleSerializationWithNoOperations() throws Exception {
    Tuple tuple = new TupleBuilder().set("A",1L).set("B", "string")
      .set("C",1L).create();

    TupleSerializer serializer = new TupleSerializer(true);

    // With only longs and a string in the tuple, the payload must report no operation ids.
    byte[] b0 = serializer.serialize(tuple);
    TupleMetaDataAnnotator.EnqueuePayload enqueuePayload
      = TupleMetaDataAnnotator.EnqueuePayload.read(b0);
    Map<String, Long> locations = enqueuePayload.getOperationIds();
    byte[] serializedTuple = enqueuePayload.getSerializedTuple();

    // Setup locations for the operation
    Map<String,Long> values = Maps.newHashMap();
    for (Map.Entry<String,Long> location : locations.entrySet()) {
      Assert.fail("Should have no locations defined.");
    }
    // An empty value map is written, and field C keeps its original 1L.
    byte[] b1 = TupleMetaDataAnnotator.DequeuePayload.write(values, serializedTuple);
    Tuple tuple1 = serializer.deserialize(b1);
    Long l = (Long)tuple1.get("C");
    Assert.assertTrue( l == 1L);
  }

  /** Test Classes */
  public static class ProductMeta implements SimpleSerializable {
    /**
     * Public fields are filled by name from JSON in testProductMetaSerialization and compared one
     * by one after the tuple round trip.
     */
    public Long product_id;
    public Long store_id;
    public Long date;
    public String category;
    public String name;
    public Double score;

    public ProductMeta() {}
    public ProductMeta(Long product_id, Long store_id,
                       Long date, String category, String name, Double score) {
      this.product_id = product_id;
      this.store_id = store_id;
      this.date = date;
      this.category = category;
      this.name = name;
      this.score = score;
    }

    @Override
    public byte[] toBytes() {
      // Three longs, one double, two int length prefixes and the character counts of category and
      // name; for ProductMeta(1, 2, 3, "cat", "name", 12) that is 24 + 8 + 8 + 3 + 4 = 47.
      int len = (Bytes.SIZEOF_LONG * 3) + (Bytes.SIZEOF_DOUBLE)
                + category.length() + name.length() + (Bytes.SIZEOF_INT * 2);
      byte[] bytes = new byte[len];

      // Each put returns the next free index, so idx walks 8, 16, 24, 32, then 36 after the
      // category length, 39 after "cat", 43 and 47, matching len.
      int idx = 0;
      idx = Bytes.putLong(bytes, idx, product_id);
      idx = Bytes.putLong(bytes, idx, store_id);
      idx = Bytes.putLong(bytes, idx, date);
      idx = Bytes.putDouble(bytes, idx, score);
      idx = Bytes.putInt(bytes, idx, category.length());
      idx = Bytes.putBytes(bytes, idx, Bytes.toBytes(category), 0, category.length());
      idx = Bytes.putInt(bytes, idx, name.length());
      idx = Bytes.putBytes(bytes, idx, Bytes.toBytes(name), 0, name.length());

      // Checked only when the JVM runs with assertions enabled.
      assert(idx == len);
      return bytes;
    }

    @Override
    public ProductMeta fromBytes(byte[] bytes) {
      // Reads fields in the same order toBytes wrote them; each string's int prefix sets how far
      // idx advances past it.
      int idx = 0;
      this.product_id = Bytes.toLong(bytes, idx);
      idx += Bytes.SIZEOF_LONG;
      this.store_id = Bytes.toLong(bytes, idx);
      idx += Bytes.SIZEOF_LONG;
      this.date = Bytes.toLong(bytes, idx);
      idx += Bytes.SIZEOF_LONG;
      this.score = Bytes.toDouble(bytes, idx);
      idx += Bytes.SIZEOF_DOUBLE;
      int len = Bytes.toInt(bytes, idx);
      idx += Bytes.SIZEOF_INT;
      this.category = Bytes.toString(bytes, idx, len);
      idx += len;
      len = Bytes.toInt(bytes, idx);
      idx += Bytes.SIZEOF_INT;
      this.name = Bytes.toString(bytes, idx, len);
      idx += len;

      return this;
    }
  };


  @Test
  public void testSerializingProductMeta() throws Exception {
    ProductMeta meta = new ProductMeta(1L,2L,3L,"cat","name",12D);
    Tuple tuple = new TupleBuilder().set("meta",meta).create();

    TupleSerializer serializer = new TupleSerializer(false);
    serializer.register(ProductMeta.class);

    byte[] b = serializer.serialize(tuple);
    Tuple deserializedTuple = serializer.deserialize(b);
    ProductMeta deserializedMeta = (ProductMeta)deserializedTuple.get("meta");
    Assert.assertTrue(deserializedMeta.category.equals(meta.category));
    Assert.assertTrue(deserializedMeta.product_id.equals(meta.product_id));
    Assert.assertTrue(deserializedMeta.date.equals(meta.date));
    Assert.assertTrue(deserializedMeta.name.equals(meta.name));
  }

  /**
   * Serialization problem with Product Meta represented as client side object.
   */
  public static class ProductFeedParserFlowlet {
    /**
     * replaceFirst treats its first argument as a regular expression and changes only the first
     * match.
     */
    static String preProcessSocialActionJSON(String jsonEventString) {
      // step 1: rename "@id" to "product_id"
      jsonEventString = jsonEventString.replaceFirst("@id", "product_id");
      // step 2: rename "last_modified" to "date"
      jsonEventString = jsonEventString.replaceFirst(
        "\"last_modified\"", "\"date\"");
      return jsonEventString;
    }

    /**
     * Writes every value as a quoted string under the feed's key names, so the output must pass
     * through preProcessSocialActionJSON again before Gson parses it into ProductMeta.
     */
    static String generateProductMetaJson(ProductMeta productMeta) {
      return new StringBuilder()
        .append("{\"@id\":\"")
        .append(productMeta.product_id)
        .append("\",")
        .append("\"category\":\"")
        .append(productMeta.category)
        .append("\",")
        .append("\"name\":\"")
        .append(productMeta.name).append("\",")
        .append("\"last_modified\":\"")
        .append(productMeta.date)
        .append("\",")
        .append("\"store_id\":\"")
        .append(productMeta.store_id).append("\",")
        .append("\"score\":\"")
        .append(productMeta.score).append("\"}").toString();
    }
  }


  @Test
  public void testProductMetaSerialization() throws Exception {


    String exampleProductMetaJson = "{\"@id\":\"6709879\",\"category\":\"Dresses\",\"name\":\"Sleeveless Black Sequin Dress\",\"last_modified\":\"1348074421000\",\"store_id\":\"164341\",\"score\":\"1.3\"}";
    // After renaming, the keys product_id and date match ProductMeta's field names; the assertions
    // below require Gson to parse the quoted numbers into the Long and Double fields.
    String processedJsonString = ProductFeedParserFlowlet.preProcessSocialActionJSON(exampleProductMetaJson) ;

    Gson gson = new Gson();
    ProductMeta productMeta = gson.fromJson(processedJsonString, ProductMeta.class) ;

    Assert.assertEquals(new Long(6709879), productMeta.product_id);
    Assert.assertEquals(new Long(164341), productMeta.store_id);
    Assert.assertEquals(new Long(1348074421000L), productMeta.date);
    Assert.assertEquals("Dresses", productMeta.category);
    Assert.assertEquals("Sleeveless Black Sequin Dress", productMeta.name);
    Assert.assertEquals(new Double(1.3), productMeta.score);

    // Regenerates JSON from the parsed object and parses it again; every field must match the
    // first parse.
    exampleProductMetaJson = ProductFeedParserFlowlet.generateProductMetaJson(productMeta);
    processedJsonString = ProductFeedParserFlowlet.preProcessSocialActionJSON(exampleProductMetaJson) ;
    ProductMeta productMeta2 = gson.fromJson(processedJsonString, ProductMeta.class) ;
    Assert.assertEquals(productMeta.product_id, productMeta2.product_id);
    Assert.assertEquals(productMeta.store_id, productMeta2.store_id);
    Assert.assertEquals(productMeta.date, productMeta2.date);
    Assert.assertEquals(productMeta.category, productMeta2.category);
    Assert.assertEquals(productMeta.name, productMeta2.name);
    Assert.assertEquals(productMeta.score, productMeta2.score);

    // The Gson-built object then goes through a serializer round trip with ProductMeta registered
    // and must keep all six fields.
    TupleSerializer serializer = new TupleSerializer(false);
    serializer.register(ProductMeta.class);

    Tuple sTuple = new TupleBuilder().set("meta",productMeta).create();
    byte[] bytes = serializer.serialize(sTuple);
    Assert.assertNotNull(bytes);
    Tuple dTuple = serializer.deserialize(bytes);
    ProductMeta productMeta3 = (ProductMeta) dTuple.get("meta");

    Assert.assertNotNull(productMeta);
    Assert.assertEquals(productMeta.product_id, productMeta3.product_id);
    Assert.assertEquals(productMeta.store_id, productMeta3.store_id);
    Assert.assertEquals(productMeta.date, productMeta3.date);
    Assert.assertEquals(productMeta.category, productMeta3.category);
    Assert.assertEquals(productMeta.name, productMeta3.name);
    Assert.assertEquals(productMeta.score, productMeta3.score);
  }

}
