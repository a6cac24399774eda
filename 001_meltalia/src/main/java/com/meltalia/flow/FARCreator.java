package com.meltalia.flow;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticListener;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.Assert;

/**
 * Test helper class for creating FAR files. This class takes input of a flow
 * and creates a jar for that flow.
 */
public class FARCreator {
  /**
   * Fixed at construction; create() reads the sources, package, test name and main class from it.
   */
  private final FARSpecification specification;

  /**
   * Specification for the FAR that needs to be created.
   */
  public static class FARSpecification {
    /**
     * Indicates the FAR will be created using manifest file.
     */
    public static int FAR_USING_MANIFEST = 0x00000001;

    /**
     * Indicates teh FAR will be created using a flow.json
     */
    public static int FAR_USING_FLOWS_JSON = 0x00000002;

    /**
     * Name of the test that is using this FAR.
     */
    private String testname;

    /**
     * Type of FAR that are being created.
     * This determines the way package is structured when zipped up.
     *
     * Currently it can be either FAR_USING_MANIFEST or FAR_USING_FLOWS_JSON
     * Future if we decide to have new way to pickup manifest file then we
     * would have to add a new constant.
     */
    private final int type;

    /**
     * Name of the main class of the flow.
     */
    private String mainClass;

    /**
     * Sources used to compile the FAR jar.
     */
    private File[] sources;
    private final String pkg;

    /**
     * Type is one of the FAR_USING_* constants; pkg is used as a relative directory and jar path
     * prefix, so it uses '/' separators.
     */
    public FARSpecification(int type, String pkg, String testname) {
      this.type = type;
      this.testname = testname;
      this.pkg = pkg;
    }

    public String getTestName() {
      return testname;
    }

    public void setMainClass(String mainClass) {
      this.mainClass = mainClass;
    }

    public String getMainClass() {
      return mainClass;
    }

    public String getPackage() {
      return this.pkg;
    }

    public void setSources(File [] sources) {
      this.sources = sources;
    }

    public File[] getSources() {
      return this.sources;
    }

    public int getType() {
      return type;
    }
  }

  /**
   * Creates an instance of FARCreator.
   *
   * @param specification holds the specification needed for the creation of
   *                      the jar.
   */
  public FARCreator(FARSpecification specification) {
    this.specification = specification;
  }

  /**
   * Prints every compiler diagnostic to stdout so a failed compile in create() shows its cause
   * before the assertion fails.
   */
  static class MyDiagnosticListener implements DiagnosticListener {
    @Override
    public void report (Diagnostic diagnostic) {
      System.out.println("Code : " + diagnostic.getCode());
      System.out.println("Column Number : " + diagnostic.getColumnNumber());
      System.out.println("End Position : " + diagnostic.getEndPosition());
      System.out.println("Kind : " + diagnostic.getKind());
      System.out.println("Line Number : " + diagnostic.getLineNumber());
      System.out.println("Message : "
                           + diagnostic.getMessage(Locale.ENGLISH));
      System.out.println("Position : " + diagnostic.getPosition());
      System.out.println("Source : " + diagnostic.getSource());
      System.out.println("Start Position : "
                           + diagnostic.getStartPosition());
      System.out.println("\n");
    }
  };

  /**
   * Creates a FAR from resource directory using manifest.
   *
   * <p>
   *   Generates the package structure needed based on the contents of the
   *   resource file and creates the jar.
   * </p>
   *
   * @return File with FAR.
   * @throws IOException
   */
  public File create() throws IOException {
    // Output goes under build/test/<testname> relative to the working directory, so tests with
    // different names do not share a build tree.
    File rootBuild = new File(new File("")
                           .getAbsolutePath(), "/build/test/" +
      specification.getTestName());
    rootBuild.mkdirs();

    File pkgDir = new File(rootBuild, specification.getPackage());
    if (!pkgDir.exists()) {
      pkgDir.mkdirs();
    }

    // Copy all files in resources folder.
    File[] newSourceFiles = new File[specification.getSources().length];
    int i = 0;
    for (File file : specification.getSources()) {
      // Sources are copied flat into the package directory, so two sources with the same file name
      // overwrite each other.
      String name = specification.getPackage() + "/" + file.getName();
      File destination = new File(rootBuild, name);
      Files.copy(file, destination);
      newSourceFiles[i] = destination;
      i++;
    }

    // Now, try to compile other files.
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    StandardJavaFileManager fileManager =
      compiler.getStandardFileManager(null, null, null);

    Iterable<? extends JavaFileObject> compilationUnits =
      fileManager.getJavaFileObjectsFromFiles(
                   Arrays.asList(newSourceFiles));

    DiagnosticListener<JavaFileObject> listener =
      new MyDiagnosticListener();

    JavaCompiler.CompilationTask task =
      compiler.getTask(null, fileManager, listener, null, null,
                       compilationUnits);

    Boolean result = task.call();
    // A compile failure fails the calling test here rather than producing an empty jar.
    Assert.assertTrue(result.booleanValue());

    // Fixed capacity of 1000; more class files than that would overflow the array. Unused slots
    // stay null and createJar skips them.
    File[] classes = new File[1000];
    for (File file : newSourceFiles) {
      // The index restarts for every source, but all sources share one package directory, so each
      // pass lists and writes the same class files again.
      i = 0;
      File parent = file.getParentFile();
      String[] classFiles = parent.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          // Matches any name containing ".class", so nested and anonymous classes such as
          // Outer$1.class are packed too.
          if (name.contains(".class")) {
            return true;
          } else {
            return false;
          }
        }
      });
      for (String classFile : classFiles) {
        classes[i] = new File(parent, classFile);
        i++;
      }
    }

    // create FAR.
    File farFile = new File(rootBuild, specification.getTestName() + ".jar");
    // Only the manifest type writes a jar; for any other type the returned file is never created.
    if(specification.getType() == FARSpecification.FAR_USING_MANIFEST) {
      createJar(farFile, specification.getMainClass(), classes);
    }
    return farFile;
  }

  /**
   * Creates the FAR with the manifest to the file specified.
   *
   * @param archiveFile to be created.
   * @param mainClass to be added to the manifest file.
   * @param classes whose contents needs to be added to FAR.
   * @throws IOException
   */
  private void createJar(File archiveFile, String mainClass, File [] classes)
    throws IOException {

    // Copy buffer of 10 KB reused for every entry.
    byte buffer[] = new byte[10240];
    FileOutputStream stream = new FileOutputStream(archiveFile);
    Manifest manifest = new Manifest();

    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The main class is written to the manifest as given; null is not checked here.
    manifest.getMainAttributes()
      .put(Attributes.Name.MAIN_CLASS, mainClass);

    JarOutputStream out = new JarOutputStream(stream, manifest);
    // Null slots, missing files and directories are skipped, so a partly filled array is accepted.
    for(int i = 0; i < classes.length; ++i) {
      if (classes[i] == null) {
        continue;
      }
      if(!classes[i].exists() || classes[i].isDirectory()) {
        continue;
      }

      // Entries keep the package path, so class files sit in the jar under the directory matching
      // their package.
      JarEntry entry = new JarEntry(specification.getPackage() + "/" +
                                      classes[i].getName());
      entry.setTime(classes[i].lastModified());

      out.putNextEntry(entry);
      FileInputStream in = new FileInputStream(classes[i]);
      while(true) {
        int nRead = in.read(buffer, 0, buffer.length);
        // A read of -1 marks end of file; the loop stops on 0 as well.
        if (nRead <= 0) {
          break;
        }
        out.write(buffer, 0, nRead);
      }
      in.close();
    }
    // The jar stream is closed first so its trailing data is written before the underlying file
    // stream closes.
    out.close();
    stream.close();
  }
}
