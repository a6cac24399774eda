namespace java com.meltalia.flow.manager.stubs

enum EntityType {
  FLOW,
  QUERY,
}

struct DelegationToken {
  1: string token,
}

exception NotAuthorizedException {
  1: string message,
}

exception AuthorizationTimeoutException {
  1: string message,
}

service AuthorizationService {
  DelegationToken authenticate(1: string username, 2: string password)
    throws (1: NotAuthorizedException noauth, 2: AuthorizationTimeoutException timeout),
  DelegationToken renew(1: DelegationToken token)
    throws (1: NotAuthorizedException noauth, 2: AuthorizationTimeoutException timeout),
}

struct ResourceInfo {
  1: string accountId,
  2: string applicationId,
  3: string filename,
  4: i32 size,
  5: i64 modtime,
  6: optional EntityType type = EntityType.FLOW,
}

struct ResourceIdentifier {
  1: string accountId,
  2: string applicationId,
  3: string resource,
  4: i32 version,
  5: optional EntityType type = EntityType.FLOW,
}

struct FARStatus {
  1: i32 overall,
  2: string message,
  3: list<string> details,
}

exception FARServiceException {
  1: string message,
}

struct FlowIdentifier {
  1: string accountId,
  2: string applicationId,
  3: string flowId,
  4: i32 version = -1,
  5: optional EntityType type = EntityType.FLOW,
}

service FARService {
  ResourceIdentifier init(1: DelegationToken token, 2: ResourceInfo info) throws (1: FARServiceException e),
  void chunk(1: DelegationToken token, 2: ResourceIdentifier resource, 3: binary chunk)
    throws (1: FARServiceException e),
  void deploy(1: DelegationToken token, 2: ResourceIdentifier resource) throws (1: FARServiceException e),
  FARStatus status(1: DelegationToken token, 2: ResourceIdentifier resource) throws (1: FARServiceException e),
  bool promote(1: DelegationToken token, 2: FlowIdentifier identifier) throws (1: FARServiceException e),
  void remove(1: DelegationToken token, 2: FlowIdentifier identifier) throws (1: FARServiceException e),
  void removeAll(1: DelegationToken token, 2: string accountId) throws (1: FARServiceException e),
  void reset(1: DelegationToken token, 2: string accountId) throws (1: FARServiceException e),
}

struct RunIdentifier {
  1: string id,
}

struct FlowStatus {
  1: string applicationId,
  2: string flowId,
  3: i32 version,
  4: RunIdentifier runId,
  5: string status,
}

struct FlowletStatus {
}

struct ActiveFlow {
  1: string applicationId,
  2: string flowId,
  3: EntityType type,
  4: string currentState,
  5: i64 lastStarted,
  6: i64 lastStopped,
  7: i32 runs,
}

struct FlowRunRecord {
  1: string runId,
  2: i64 startTime,
  3: i64 endTime,
  4: string endStatus,
}

exception FlowServiceException {
  1: string message,
}

service FlowService {
  RunIdentifier start(1: DelegationToken token, 2: FlowIdentifier identifier) throws (1: FlowServiceException e),
  RunIdentifier stop(1: DelegationToken token, 2: FlowIdentifier identifier) throws (1: FlowServiceException e),
  FlowStatus status(1: DelegationToken token, 2: FlowIdentifier identifier) throws (1: FlowServiceException e),
  void setInstances(1: DelegationToken token, 2: FlowIdentifier identifier, 3: string flowletId, 4: i32 instances)
    throws (1: FlowServiceException e),
  list<ActiveFlow> getFlows(1: DelegationToken token, 2: string accountId),
  string getFlowDefinition(1: DelegationToken token, 2: FlowIdentifier identifier),
  list<FlowRunRecord> getFlowHistory(1: DelegationToken token, 2: FlowIdentifier identifier),
  void stopAll(1: DelegationToken token, 2: string accountId) throws (1: FlowServiceException e),
}
