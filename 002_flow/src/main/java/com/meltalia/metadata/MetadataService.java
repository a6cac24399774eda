/*
 * Keeps the metadata records of each account, meaning its streams, data sets, queries and flows,
 * in the data fabric through an OperationExecutor, with one row per account and kind that holds
 * every record of that kind. A read loads the whole row and decodes it into a sorted map keyed by
 * id, or by "application/id" for queries and flows. A change loads that map, edits it and writes
 * the whole row back through store. Every change holds the process-wide LOCK from load to store,
 * so two changes in this process cannot each load the old map and overwrite each other's edit.
 * Gets that find nothing return a copy of the argument, or a new Flow, with exists set to false.
 */
package com.meltalia.metadata;

import com.meltalia.api.data.Delete;
import com.meltalia.api.data.OperationContext;
import com.meltalia.api.data.OperationException;
import com.meltalia.api.data.OperationResult;
import com.meltalia.api.data.ReadKey;
import com.meltalia.api.data.Write;
import com.meltalia.api.data.WriteOperation;
import com.meltalia.data.operation.executor.OperationExecutor;
import com.meltalia.metadata.thrift.Account;
import com.meltalia.metadata.thrift.Dataset;
import com.meltalia.metadata.thrift.Flow;
import com.meltalia.metadata.thrift.MetadataServiceException;
import com.meltalia.metadata.thrift.Query;
import com.meltalia.metadata.thrift.Stream;
import com.google.common.base.Objects;
import com.google.common.base.Supplier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TSerializer;

/**
 * Metadata of streams, data sets, flows and queries. Each kind of record of an account is kept as
 * one value in the data fabric, so every process using the same fabric sees the same metadata.
 * A get returns the stored record with exists set, or a copy of its argument with exists unset.
 */
public class MetadataService implements com.meltalia.metadata.thrift.MetadataService.Iface {
  /** Guards the read-modify-write of records within this process. */
  private static final Object LOCK = new Object();

  /**
   * Each kind becomes the last segment of the row key, so renaming one leaves the rows already
   * stored under the old name unreachable.
   */
  private static final String STREAM = "stream", DATASET = "dataset", QUERY = "query", FLOW = "flow";

  /**
   * TDeserializer fills an existing Thrift object, so load takes one of these factories to get an
   * empty record of the right kind for each stored value.
   */
  private static final Supplier<Stream> STREAMS = new Supplier<Stream>() {
    public Stream get() { return new Stream(); }
  };
  private static final Supplier<Dataset> DATASETS = new Supplier<Dataset>() {
    public Dataset get() { return new Dataset(); }
  };
  private static final Supplier<Query> QUERIES = new Supplier<Query>() {
    public Query get() { return new Query(); }
  };
  private static final Supplier<Flow> FLOWS = new Supplier<Flow>() {
    public Flow get() { return new Flow(); }
  };

  /**
   * Holds every metadata row; each read and write goes through it with an OperationContext built
   * from the account id.
   */
  private final OperationExecutor opex;

  public MetadataService(OperationExecutor opex) {
    this.opex = opex;
  }

  @Override
  public Stream getStream(Account account, Stream stream) throws MetadataServiceException, TException {
    // Streams and data sets are keyed by id alone, and queries and flows by application and id.
    // Gets do not take LOCK, so they see the row as last stored.
    Stream stored = load(account.getId(), STREAM, STREAMS).get(stream.getId());
    if (stored == null) {
      // The argument is copied so that unsetting exists does not change the caller's object.
      stored = stream.deepCopy();
      stored.setExists(false);
    }
    return stored;
  }

  @Override
  public boolean assertStream(Account account, Stream stream) throws MetadataServiceException, TException {
    // The lock spans load and store, so that a concurrent change in this process cannot store a
    // map loaded before this addition and drop it.
    synchronized (LOCK) {
      Map<String, Stream> streams = load(account.getId(), STREAM, STREAMS);
      // A stream that is already stored is left unchanged, and the method returns true either way.
      if (!streams.containsKey(stream.getId())) {
        streams.put(stream.getId(), stream.deepCopy().setExists(true));
        store(account.getId(), STREAM, streams);
      }
      return true;
    }
  }

  @Override
  public Dataset getDataset(Account account, Dataset dataset) throws MetadataServiceException, TException {
    Dataset stored = load(account.getId(), DATASET, DATASETS).get(dataset.getId());
    if (stored == null) {
      stored = dataset.deepCopy();
      stored.setExists(false);
    }
    return stored;
  }

  /**
   * @return true if the data set is stored now with the type of the argument.
   */
  @Override
  public boolean assertDataset(Account account, Dataset dataset) throws MetadataServiceException, TException {
    synchronized (LOCK) {
      Map<String, Dataset> datasets = load(account.getId(), DATASET, DATASETS);
      Dataset stored = datasets.get(dataset.getId());
      if (stored != null) {
        // An existing data set is never changed. A stored type of "kv" against an argument type of
        // "table" gives false. Two null types compare equal.
        return Objects.equal(stored.getType(), dataset.getType());
      }
      datasets.put(dataset.getId(), dataset.deepCopy().setExists(true));
      store(account.getId(), DATASET, datasets);
      return true;
    }
  }

  @Override
  public Query getQuery(Account account, Query query) throws MetadataServiceException, TException {
    // An application "app" and a query id "q1" are looked up under the key "app/q1".
    Query stored = load(account.getId(), QUERY, QUERIES).get(key(query.getApplication(), query.getId()));
    if (stored == null) {
      stored = query.deepCopy();
      stored.setExists(false);
    }
    return stored;
  }

  @Override
  public List<Query> getQueries(Account account) throws MetadataServiceException, TException {
    // The values come from a TreeMap, so they are ordered by their "application/id" key strings.
    // Changing the returned list does not write anything back.
    return new ArrayList<Query>(load(account.getId(), QUERY, QUERIES).values());
  }

  @Override
  public boolean createQuery(Account account, Query query) throws MetadataServiceException, TException {
    // With present false, a second create of the same application and id returns false and writes
    // nothing.
    return put(account.getId(), QUERY, QUERIES, key(query.getApplication(), query.getId()),
               query.deepCopy().setExists(true), false);
  }

  @Override
  public boolean updateQuery(Account account, Query query) throws MetadataServiceException, TException {
    // The whole stored record is replaced, so data sets added earlier with addDatasetToQuery are
    // kept only if the argument still lists them.
    return put(account.getId(), QUERY, QUERIES, key(query.getApplication(), query.getId()),
               query.deepCopy().setExists(true), true);
  }

  @Override
  public boolean deleteQuery(Account account, Query query) throws MetadataServiceException, TException {
    // A null record makes put remove the key. Deleting a query that is not stored returns false.
    return put(account.getId(), QUERY, QUERIES, key(query.getApplication(), query.getId()), null, true);
  }

  @Override
  public boolean addDatasetToQuery(String account, String application, String query, String dataset)
    throws MetadataServiceException, TException {
    // The field id lets addDataset fill the datasets list of either a Query or a Flow through the
    // generic TBase accessors.
    return addDataset(account, QUERY, QUERIES, key(application, query), Query._Fields.DATASETS, dataset);
  }

  @Override
  public Flow getFlow(String account, String application, String flowId)
    throws MetadataServiceException, TException {
    Flow stored = load(account, FLOW, FLOWS).get(key(application, flowId));
    if (stored == null) {
      // Only strings are passed in, so a fresh Flow is built from them instead of copying an
      // argument.
      stored = new Flow(flowId, application);
      stored.setExists(false);
    }
    return stored;
  }

  @Override
  public List<Flow> getFlows(String account) throws MetadataServiceException, TException {
    return new ArrayList<Flow>(load(account, FLOW, FLOWS).values());
  }

  @Override
  public boolean createFlow(String account, Flow flow) throws MetadataServiceException, TException {
    return put(account, FLOW, FLOWS, key(flow.getApplication(), flow.getId()),
               flow.deepCopy().setExists(true), false);
  }

  @Override
  public boolean updateFlow(String account, Flow flow) throws MetadataServiceException, TException {
    return put(account, FLOW, FLOWS, key(flow.getApplication(), flow.getId()),
               flow.deepCopy().setExists(true), true);
  }

  @Override
  public boolean deleteFlow(String account, String application, String flowId)
    throws MetadataServiceException, TException {
    // Flows are deleted by application and id alone, through the same put path as queries.
    return put(account, FLOW, FLOWS, key(application, flowId), null, true);
  }

  @Override
  public boolean addDatasetToFlow(String account, String application, String flowId, String dataset)
    throws MetadataServiceException, TException {
    return addDataset(account, FLOW, FLOWS, key(application, flowId), Flow._Fields.DATASETS, dataset);
  }

  @Override
  public void deleteAll(String account) throws MetadataServiceException, TException {
    // All four kinds are removed in one batch of operations. A new kind has to be added to this
    // array, or its row is left behind.
    List<WriteOperation> deletes = Lists.newArrayList();
    for (String kind : new String[] { STREAM, DATASET, QUERY, FLOW }) {
      deletes.add(new Delete(rowKey(account, kind)));
    }
    // Holding the lock keeps a put in this process from storing a map it loaded before the delete,
    // which would bring the deleted records back.
    synchronized (LOCK) {
      execute(account, deletes);
    }
  }

  /**
   * Stores the record under the key, or removes it if the record is null.
   *
   * @param present whether the key must already be present (else: must be absent).
   * @return false if the key's presence was not as required.
   */
  private <T extends TBase<?, ?>> boolean put(String account, String kind, Supplier<T> factory,
                                              String key, T record, boolean present)
    throws MetadataServiceException, TException {
    synchronized (LOCK) {
      Map<String, T> records = load(account, kind, factory);
      // For create, present is false: on an empty map containsKey gives false, which equals
      // present, so the record is stored. A second create finds true, which differs from present,
      // and returns false without writing.
      if (records.containsKey(key) != present) {
        return false;
      }
      if (record == null) {
        records.remove(key);
      } else {
        records.put(key, record);
      }
      // The whole row for the kind is rewritten, including every record this call did not touch.
      store(account, kind, records);
      return true;
    }
  }

  /**
   * Adds the data set to the datasets field of the record stored under the key.
   *
   * @return false if no record is stored under the key.
   */
  @SuppressWarnings("unchecked")
  private <T extends TBase<T, F>, F extends TFieldIdEnum> boolean addDataset(String account, String kind,
                                                                             Supplier<T> factory, String key,
                                                                             F datasets, String dataset)
    throws MetadataServiceException, TException {
    synchronized (LOCK) {
      Map<String, T> records = load(account, kind, factory);
      T stored = records.get(key);
      if (stored == null) {
        return false;
      }
      // A record whose datasets list was never set gets an empty list first, so the cast and the
      // add below have a list to work on.
      if (!stored.isSet(datasets)) {
        stored.setFieldValue(datasets, Lists.<String>newArrayList());
      }
      List<String> names = (List<String>) stored.getFieldValue(datasets);
      // A data set already listed causes no write, and the call still returns true.
      if (!names.contains(dataset)) {
        names.add(dataset);
        store(account, kind, records);
      }
      return true;
    }
  }

  private static String key(String application, String id) {
    return application + "/" + id;
  }

  private static byte[] rowKey(String account, String kind) {
    // The account "acme" with the kind "flow" gives the row key "__metadata/acme/flow".
    return ("__metadata/" + account + "/" + kind).getBytes();
  }

  /**
   * The row holds an int count, then for each record a writeUTF key, an int length and that many
   * Thrift bytes, in the same layout that store writes.
   */
  private <T extends TBase<?, ?>> Map<String, T> load(String account, String kind, Supplier<T> factory)
    throws MetadataServiceException, TException {
    Map<String, T> records = Maps.newTreeMap();
    OperationResult<byte[]> result;
    try {
      // Failures of the executor reach callers as MetadataServiceException, carrying only the
      // status message.
      result = opex.execute(new OperationContext(account), new ReadKey(rowKey(account, kind)));
    } catch (OperationException e) {
      throw new MetadataServiceException(e.getStatusMessage());
    }
    // An account with no row yet gets an empty map, so the first store creates the row.
    if (result.isEmpty()) {
      return records;
    }
    // TDeserializer and TSerializer both default to the binary protocol, so load decodes what
    // store wrote.
    TDeserializer deserializer = new TDeserializer();
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(result.getValue()));
      // A count of zero or less gives an empty map.
      for (int n = in.readInt(); n > 0; n--) {
        String key = in.readUTF();
        // If the row is shorter than a length claims, readFully throws EOFException, which is
        // reported below as corrupt metadata.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        T record = factory.get();
        // A TException from decoding is not an IOException, so it passes to the caller as it is
        // rather than as corrupt metadata.
        deserializer.deserialize(record, bytes);
        records.put(key, record);
      }
    } catch (IOException e) {
      throw new MetadataServiceException("Corrupt " + kind + " metadata of account " + account);
    }
    return records;
  }

  private void store(String account, String kind, Map<String, ? extends TBase<?, ?>> records)
    throws MetadataServiceException, TException {
    // Suppose one record has the key "app/q1" and 20 Thrift bytes. The row is then 4 bytes of
    // count, 2 bytes of UTF length, 6 key bytes, 4 bytes of value length and 20 value bytes, 36
    // bytes in all.
    TSerializer serializer = new TSerializer();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      DataOutputStream out = new DataOutputStream(bytes);
      // writeUTF fails on a key whose encoding exceeds 65535 bytes; the IOException is caught
      // below and turned into a MetadataServiceException.
      out.writeInt(records.size());
      for (Map.Entry<String, ? extends TBase<?, ?>> record : records.entrySet()) {
        byte[] value = serializer.serialize(record.getValue());
        out.writeUTF(record.getKey());
        out.writeInt(value.length);
        out.write(value);
      }
      out.flush();
    } catch (IOException e) {
      throw new MetadataServiceException(e.getMessage());
    }
    List<WriteOperation> write = Lists.newArrayList();
    // One Write replaces the stored value of the row as a whole.
    write.add(new Write(rowKey(account, kind), bytes.toByteArray()));
    execute(account, write);
  }

  /**
   * Shared by store and deleteAll, so both report executor failures in the same way as load.
   */
  private void execute(String account, List<WriteOperation> operations) throws MetadataServiceException {
    try {
      opex.execute(new OperationContext(account), operations);
    } catch (OperationException e) {
      throw new MetadataServiceException(e.getStatusMessage());
    }
  }
}
