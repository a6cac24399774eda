/*
 * Publishes service instances in zookeeper under one base path and looks them up again by service
 * name. The constructor builds a Curator client and a discovery instance on it and starts
 * discovery. Registrations and lookups all go through that shared discovery instance, and each
 * ServiceProvider queries it afresh on every call.
 */
package com.meltalia.common.discovery;

import com.meltalia.common.zookeeper.ZookeeperClientProvider;
import com.google.common.collect.Lists;
import com.google.common.io.Closeables;
import com.netflix.curator.framework.CuratorFramework;
import com.netflix.curator.x.discovery.ServiceDiscovery;
import com.netflix.curator.x.discovery.ServiceDiscoveryBuilder;
import com.netflix.curator.x.discovery.ServiceInstance;
import com.netflix.curator.x.discovery.details.InstanceProvider;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Registers and looks up services in zookeeper. Closing it unregisters the services it
 * registered.
 */
public class ServiceDiscoveryClient implements Closeable {
  private static final String BASE_PATH = "/meltalia/discovery";

  private final CuratorFramework client;
  private final ServiceDiscovery<ServicePayload> discovery;

  public ServiceDiscoveryClient(String zkEnsemble) throws ServiceDiscoveryClientException {
    client = ZookeeperClientProvider.getClient(zkEnsemble, 10, 1000);
    discovery = ServiceDiscoveryBuilder.builder(ServicePayload.class).client(client)
      .basePath(BASE_PATH).build();
    try {
      discovery.start();
    } catch (Exception e) {
      // The caller never gets an object to close if start fails, so the client is closed here
      // before the failure is rethrown.
      Closeables.closeQuietly(client);
      throw new ServiceDiscoveryClientException("Failed to start service discovery on " + zkEnsemble, e);
    }
  }

  public void register(String service, String address, int port, ServicePayload payload)
    throws ServiceDiscoveryClientException {
    try {
      discovery.registerService(ServiceInstance.<ServicePayload>builder().name(service).address(address)
                                  .port(port).payload(payload).build());
    } catch (Exception e) {
      // Every failure from Curator is wrapped, so callers deal with only one checked exception
      // type.
      throw new ServiceDiscoveryClientException("Failed to register service " + service, e);
    }
  }

  public ServiceProvider getServiceProvider(String service) {
    return new ServiceProvider(service);
  }

  @Override
  public void close() throws IOException {
    try {
      // Discovery is closed before the client it runs on; the finally block still closes the
      // client when closing discovery throws.
      discovery.close();
    } finally {
      client.close();
    }
  }

  /**
   * The instances of one service, to be chosen from by a provider strategy.
   */
  public class ServiceProvider implements InstanceProvider<ServicePayload> {
    private final String service;

    ServiceProvider(String service) {
      this.service = service;
    }

    @Override
    public List<ServiceInstance<ServicePayload>> getInstances() throws Exception {
      // Each call asks zookeeper again and copies the result, so the list shows the registrations
      // as they are at that moment.
      return Lists.newArrayList(discovery.queryForInstances(service));
    }
  }
}
