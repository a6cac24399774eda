package com.meltalia.common.utils;

import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Finds the jar a class was loaded from. A class loaded from a directory gets that directory packed
 * into a temporary jar, made once per directory.
 */
public final class JarFinder {
  private static final Map<String, String> DIRECTORY_JARS = Maps.newHashMap();

  /**
   * @return path of the jar holding the class, or null if the class comes from neither a jar nor a directory.
   */
  public static synchronized String getJar(Class<?> klass) {
    String resource = klass.getName().replace('.', '/') + ".class";
    URL url = klass.getClassLoader().getResource(resource);
    if (url == null) {
      return null;
    }
    try {
      // Escapes '+' first so URLDecoder keeps it as a literal plus instead of turning it into a
      // space.
      String path = URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
      if ("jar".equals(url.getProtocol())) {
        // For jar:file:/x/a.jar!/p/C.class the path is file:/x/a.jar!/p/C.class; the part before
        // !/ is itself a URL whose path names the jar.
        return new File(new URL(path.substring(0, path.indexOf("!/"))).getPath()).getAbsolutePath();
      }
      if (!"file".equals(url.getProtocol())) {
        return null;
      }
      // Strips the class's relative path, leaving the classpath root with its trailing slash, e.g.
      // /x/classes/ from /x/classes/p/C.class.
      String dir = path.substring(0, path.length() - resource.length());
      String jar = DIRECTORY_JARS.get(dir);
      if (jar == null) {
        File file = File.createTempFile("classes-", ".jar");
        file.deleteOnExit();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), new Manifest());
        try {
          addDirectory(out, new File(dir), "");
        } finally {
          out.close();
        }
        jar = file.getAbsolutePath();
        DIRECTORY_JARS.put(dir, jar);
      }
      return jar;
    } catch (IOException e) {
      throw new RuntimeException("Unable to find a jar for " + klass.getName(), e);
    }
  }

  private static void addDirectory(JarOutputStream out, File dir, String prefix) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        addDirectory(out, file, prefix + file.getName() + "/");
      } else if (!(prefix + file.getName()).equals("META-INF/MANIFEST.MF")) {
        out.putNextEntry(new JarEntry(prefix + file.getName()));
        Files.copy(file, out);
        out.closeEntry();
      }
    }
  }
}
