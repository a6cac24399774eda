/*
 * Records which resource was uploaded, the client's file name, size and modification time, and the
 * stored jar location. Values are copied out of the ResourceInfo at construction, so later changes
 * to that object do not reach this registration. Two registrations are equal only when every one
 * of these fields matches.
 */
package com.meltalia.flow.common;

import com.meltalia.flow.manager.stubs.ResourceIdentifier;
import com.meltalia.flow.manager.stubs.ResourceInfo;
import com.google.common.base.Objects;

import org.apache.hadoop.fs.Path;

/**
 * Registration of an uploaded resource: its identifier, the file the client named and where the
 * jar is stored. Stored as JSON in ZooKeeper.
 */
public final class ResourceRegInfo {
  private final ResourceIdentifier identifier;
  private final String filename;
  private final int size;
  private final long modtime;
  private final String jar;

  public ResourceRegInfo(ResourceIdentifier identifier, ResourceInfo info, Path jar) {
    this.identifier = identifier;
    this.filename = info.getFilename();
    this.size = info.getSize();
    this.modtime = info.getModtime();
    // The jar location is kept as a string, and getJarPath builds a new Path from it on each call.
    this.jar = jar.toString();
  }

  public ResourceIdentifier getResourceIdenitifier() {
    return identifier;
  }

  public String getFilename() {
    return filename;
  }

  public Path getJarPath() {
    return new Path(jar);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ResourceRegInfo)) {
      return false;
    }
    ResourceRegInfo other = (ResourceRegInfo) o;
    // Size and modtime have no getters but still take part in equality, so a re-upload that
    // changes only the size or time counts as a different registration.
    return Objects.equal(identifier, other.identifier) && Objects.equal(filename, other.filename)
      && size == other.size && modtime == other.modtime && Objects.equal(jar, other.jar);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(identifier, filename, size, modtime, jar);
  }
}
