/*
 * Checks that a ResourceRegInfo survives a JSON round trip. It serializes the object to bytes and
 * deserializes them back into ResourceRegInfo, and the result must compare equal to the original
 * through its equals method.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.serializer.JSONSerializer;
import com.meltalia.flow.common.ResourceRegInfo;
import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Test;

public class ResourceRegInfoTest {
  @Test
  public void testResourceRegistrationSerialization() throws Exception {
    JSONSerializer<ResourceRegInfo> serializer = new JSONSerializer<ResourceRegInfo>();
    ResourceInfo info = new ResourceInfo("demo", null, "common.jar", 231312, 123467890L);
    ResourceRegInfo rrd = new ResourceRegInfo(new ResourceIdentifier("demo", null, "A", 1), info, new Path("/tmp/1.jar"));
    byte[] b = serializer.serialize(rrd);
    ResourceRegInfo rrd1 = serializer.deserialize(b, ResourceRegInfo.class);
    Assert.assertTrue( rrd1.equals(rrd) );
  }
}
