package com.meltalia.common.conf;

import org.apache.hadoop.conf.Configuration;

/**
 * Configuration of the services: Hadoop's configuration plus the defaults in meltalia-default.xml,
 * overridden by meltalia-site.xml when the classpath holds one.
 */
public class CConfiguration extends Configuration {

  /**
   * @return a new configuration loaded with the settings files found on the classpath.
   */
  public static CConfiguration create() {
    CConfiguration conf = new CConfiguration();
    conf.addResource("meltalia-default.xml");
    // Added after the defaults, so its values override theirs.
    conf.addResource("meltalia-site.xml");
    return conf;
  }
}
