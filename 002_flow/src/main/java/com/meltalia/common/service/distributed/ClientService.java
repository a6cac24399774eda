package com.meltalia.common.service.distributed;

import com.google.common.util.concurrent.Service;
import org.apache.hadoop.yarn.api.records.ApplicationId;

/**
 * Client side of an application run on the cluster: starting it launches its application master.
 */
public interface ClientService extends Service {
  ApplicationId getApplicationId();
}
