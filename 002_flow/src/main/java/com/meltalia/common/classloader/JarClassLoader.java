package com.meltalia.common.classloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Loads the classes and resources of a flow jar. The parent loader is asked first, so that the
 * API types the flow implements stay those of the runtime.
 */
public class JarClassLoader extends ClassLoader {
  private final JarResources resources;

  public JarClassLoader(String jarPath) throws JarResourceException {
    this(new JarResources(jarPath));
  }

  public JarClassLoader(JarResources resources) {
    super(parent());
    this.resources = resources;
  }

  private static ClassLoader parent() {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : JarClassLoader.class.getClassLoader();
  }

  @Override
  public Class loadClass(String name) throws ClassNotFoundException {
    return super.loadClass(name);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    byte[] bytes = resources.getResource(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    return defineClass(name, bytes, 0, bytes.length);
  }

  @Override
  protected URL findResource(final String name) {
    final byte[] bytes = resources.getResource(name);
    if (bytes == null) {
      return null;
    }
    try {
      return new URL("jar", "", -1, name, new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) {
          return new URLConnection(u) {
            @Override
            public void connect() {
            }

            @Override
            public InputStream getInputStream() {
              return new ByteArrayInputStream(bytes);
            }
          };
        }
      });
    } catch (IOException e) {
      return null;
    }
  }
}
