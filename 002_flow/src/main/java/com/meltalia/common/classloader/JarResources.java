package com.meltalia.common.classloader;

import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds the bytes of every entry of a jar, keyed by entry name.
 */
public final class JarResources {
  private final Map<String, byte[]> entries = Maps.newHashMap();

  public JarResources(String jarFile) throws JarResourceException {
    try {
      // The whole jar is read into memory here; later lookups never touch the file.
      ZipInputStream zis = new ZipInputStream(new FileInputStream(jarFile));
      try {
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
          if (!entry.isDirectory()) {
            // toByteArray reads only to the end of the current entry, since ZipInputStream ends
            // each entry separately.
            entries.put(entry.getName(), ByteStreams.toByteArray(zis));
          }
        }
      } finally {
        zis.close();
      }
    } catch (IOException e) {
      throw new JarResourceException("Unable to read jar " + jarFile + ". Reason : " + e.getMessage(), e);
    }
  }

  /**
   * @return bytes of the entry, or null if the jar has no such entry.
   */
  public byte[] getResource(String name) {
    return entries.get(name);
  }
}
