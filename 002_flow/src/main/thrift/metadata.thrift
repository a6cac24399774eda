namespace java com.meltalia.metadata.thrift

struct Account {
  1: string id,
}

struct Stream {
  1: string id,
  2: optional string name,
  3: optional bool exists,
}

struct Dataset {
  1: string id,
  2: optional string name,
  3: optional string type,
  4: optional bool exists,
}

struct Flow {
  1: string id,
  2: string application,
  3: optional string name,
  4: optional list<string> streams,
  5: optional list<string> datasets,
  6: optional bool exists,
}

struct Query {
  1: string id,
  2: string application,
  3: optional string name,
  4: optional string serviceName,
  5: optional list<string> datasets,
  6: optional bool exists,
}

exception MetadataServiceException {
  1: string message,
}

service MetadataService {
  Stream getStream(1: Account account, 2: Stream stream) throws (1: MetadataServiceException e),
  bool assertStream(1: Account account, 2: Stream stream) throws (1: MetadataServiceException e),
  Dataset getDataset(1: Account account, 2: Dataset dataset) throws (1: MetadataServiceException e),
  bool assertDataset(1: Account account, 2: Dataset dataset) throws (1: MetadataServiceException e),
  Query getQuery(1: Account account, 2: Query query) throws (1: MetadataServiceException e),
  list<Query> getQueries(1: Account account) throws (1: MetadataServiceException e),
  bool createQuery(1: Account account, 2: Query query) throws (1: MetadataServiceException e),
  bool updateQuery(1: Account account, 2: Query query) throws (1: MetadataServiceException e),
  bool deleteQuery(1: Account account, 2: Query query) throws (1: MetadataServiceException e),
  bool addDatasetToQuery(1: string account, 2: string application, 3: string query, 4: string dataset)
    throws (1: MetadataServiceException e),
  Flow getFlow(1: string account, 2: string application, 3: string flowId) throws (1: MetadataServiceException e),
  list<Flow> getFlows(1: string account) throws (1: MetadataServiceException e),
  bool createFlow(1: string account, 2: Flow flow) throws (1: MetadataServiceException e),
  bool updateFlow(1: string account, 2: Flow flow) throws (1: MetadataServiceException e),
  bool deleteFlow(1: string account, 2: string application, 3: string flowId) throws (1: MetadataServiceException e),
  bool addDatasetToFlow(1: string account, 2: string application, 3: string flowId, 4: string dataset)
    throws (1: MetadataServiceException e),
  void deleteAll(1: string account) throws (1: MetadataServiceException e),
}
