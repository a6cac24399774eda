package com.meltalia.flow;

import java.io.File;

/**
 * Creates a FAR for testing. This utility hides most of the aspects of the
 * FAR creation, configuration and compilation from the test framework.
 *
 * <p>
 *   This is a glue-layer between the test cases and the lower level classes to
 *   create a FAR.
 * </p>
 *
 */
public class FARForTest {
  /**
   * @return Asolute path of the resources.
   */
  public static File getSourcePath() {
    // Works whether tests run from the repository root, where the module sits under flow/, or from
    // inside the module directory.
    File path = new File(new File("").getAbsoluteFile(),
                         "flow/src/test/resources");
    File sourcePath;
    // Falls back to src/test/resources without checking it exists, so a wrong working directory
    // shows up later as missing source files.
    if(path.isDirectory()) {
      sourcePath = new File(new File("").getAbsolutePath(),
                            "flow/src/test/resources");
    } else {
      sourcePath = new File(new File("").getAbsolutePath(),
                            "src/test/resources");
    }
    return sourcePath;
  }

  /**
   * Creates a Simple FAR for testing. A trivial function that connects
   * three basic flowlets (Source, Compute and Sink) and builds a FAR.
   *
   * @return
   * @throws Exception
   */
  public static File Simple(String testName, String flowClass) throws Exception {
    FARCreator.FARSpecification specification =
      new FARCreator.FARSpecification(
                      FARCreator.FARSpecification.FAR_USING_MANIFEST, "Simple",
                      testName
                    );
    specification.setMainClass(flowClass);

    File sourceRoot = getSourcePath();
    // BadlyConnectionFlow is compiled into the same jar, so tests can choose it as the main class
    // through flowClass.
    String [] sourceFileNames = { "Simple/MyFlow.java", "Simple/SimpleComputeFlowlet.java",
                                  "Simple/SimpleSinkFlowlet.java", "Simple/SimpleSourceFlowlet.java",
                                  "Simple/BadlyConnectionFlow.java",  };
    File [] sources = new File[sourceFileNames.length];
    for(int i = 0; i < sourceFileNames.length; ++i) {
      sources[i] = new File(sourceRoot, sourceFileNames[i]);
    }
    specification.setSources(sources);

    FARCreator creator = new FARCreator(specification);
    File far = creator.create();
    // The jar is removed when the JVM exits; the build directory and compiled classes stay.
    far.deleteOnExit();

    return far;
  }

  /**
   * Creates a trivial stream based FAR for testing.
   *
   * @param testName Name of the FAR file.
   * @param flowClass Name of the main flow class.
   * @return the created FAR file.
   * @throws Exception when any operation fails
   */
  public static File Stream(String testName, String flowClass) throws Exception {
    FARCreator.FARSpecification specification =
      new FARCreator.FARSpecification(
                      FARCreator.FARSpecification.FAR_USING_MANIFEST,
                      "Stream",
                      testName
                    );
    specification.setMainClass(flowClass);

    File sourceRoot = getSourcePath();
    String [] sourceFileNames = {"Stream/TrivialFlow.java",
      "Stream/TrivialStreamFlowlet.java"};
    File [] sources = new File[sourceFileNames.length];
    for(int i = 0; i < sourceFileNames.length; ++i) {
      sources[i] = new File(sourceRoot, sourceFileNames[i]);
    }
    specification.setSources(sources);

    FARCreator creator = new FARCreator(specification);
    File far = creator.create();
    far.deleteOnExit();

    return far;
  }

  /**
   * File names are relative to the resource root and must all sit in the pkgName directory, since
   * create() copies them there and names jar entries with that prefix.
   */
  public static File createFAR(String testName, String pkgName, String flowClass, String [] fileNames)
    throws Exception {

    FARCreator.FARSpecification specification =
      new FARCreator.FARSpecification(
                      FARCreator.FARSpecification.FAR_USING_MANIFEST,
                      pkgName,
                      testName
                    );
    specification.setMainClass(flowClass);

    File sourceRoot = getSourcePath();
    File [] sources = new File[fileNames.length];
    for(int i = 0; i < fileNames.length; ++i) {
      sources[i] = new File(sourceRoot, fileNames[i]);
    }
    specification.setSources(sources);

    FARCreator creator = new FARCreator(specification);
    File far = creator.create();
    far.deleteOnExit();

    return far;

  }
}
