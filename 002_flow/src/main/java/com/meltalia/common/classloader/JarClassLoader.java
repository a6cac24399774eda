package com.meltalia.common.classloader;

/**
 * Loads the classes of a flow jar. The parent loader is asked first, so that the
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
    // Prefer the thread's context loader as parent, falling back to this class's loader when none
    // is set.
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return cl != null ? cl : JarClassLoader.class.getClassLoader();
  }

  /**
   * Returns the raw type, so callers can assign the class to a {@code Class<? extends T>}.
   */
  @Override
  public Class loadClass(String name) throws ClassNotFoundException {
    return super.loadClass(name);
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // Class names map to jar entry paths: a.b.C becomes a/b/C.class.
    byte[] bytes = resources.getResource(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    return defineClass(name, bytes, 0, bytes.length);
  }
}
