/*
 * Round-trips a REGISTERED status through JSON and requires the re-serialized bytes to equal the
 * first serialization, so the check compares wire form rather than using an equals method.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.serializer.JSONSerializer;
import com.meltalia.flow.common.ResourceStatus;

import org.junit.Assert;
import org.junit.Test;

public class ResourceStatusTest {
  @Test
  public void testResourceStatusSerDe() throws Exception {
    JSONSerializer<ResourceStatus> serializer = new JSONSerializer<ResourceStatus>();
    ResourceStatus status = ResourceStatus.newStatus(ResourceStatus.REGISTERED);
    byte[] b = serializer.serialize(status);
    ResourceStatus retrieved = serializer.deserialize(b, ResourceStatus.class);
    byte[] c = serializer.serialize(retrieved);
    Assert.assertArrayEquals(b, c);
  }
}
