package com.meltalia.flow.common;

/**
 * Builds ZooKeeper paths from a format and its values.
 */
public final class ZookeeperPaths {
  private ZookeeperPaths() {}

  public static String construct(String format, Object... args) {
    // Uses String.format, so a literal % in a format must be written as %%.
    return String.format(format, args);
  }
}
