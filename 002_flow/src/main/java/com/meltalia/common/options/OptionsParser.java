package com.meltalia.common.options;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fills the {@link Option} fields of an object from --name=value arguments.
 */
public final class OptionsParser {

  /**
   * Parses the arguments into the option fields of target; a flag given without a value is
   * "true". --help prints the usage to out and exits.
   *
   * @throws IllegalArgumentException on an unknown option (after printing the usage) or a value of the wrong type.
   */
  public static void init(Object target, String[] args, String appName, String appVersion,
                          PrintStream out) {
    Map<String, Field> fields = new TreeMap<String, Field>();
    for(Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for(Field field : c.getDeclaredFields()) {
        // A subclass field hides a superclass field of the same name, since subclasses are scanned
        // first.
        if(field.isAnnotationPresent(Option.class) && !fields.containsKey(field.getName())) {
          field.setAccessible(true);
          fields.put(field.getName(), field);
        }
      }
    }
    for(String arg : args) {
      if(!arg.startsWith("-")) {
        continue;
      }
      // One or two leading dashes: -port=80 and --port=80 are the same.
      String option = arg.replaceFirst("^--?", "");
      int eq = option.indexOf('=');
      String name = eq < 0 ? option : option.substring(0, eq);
      // Only the first '=' splits, so --a=b=c sets a to "b=c".
      String value = eq < 0 ? "true" : option.substring(eq + 1);
      if("help".equals(name)) {
        printUsage(target, fields, appName, appVersion, out);
        // Exits the JVM at once; later arguments are not applied.
        System.exit(0);
      }
      Field field = fields.get(name);
      if(field == null) {
        printUsage(target, fields, appName, appVersion, out);
        throw new IllegalArgumentException("Unknown option --" + name);
      }
      try {
        field.set(target, convert(field.getType(), value));
      } catch (IllegalAccessException e) {
        throw new IllegalArgumentException("Cannot set option --" + name, e);
      }
    }
  }

  private static Object convert(Class<?> type, String value) {
    if(type == boolean.class || type == Boolean.class) {
      return Boolean.parseBoolean(value);
    } else if(type == int.class || type == Integer.class) {
      // A non-number throws NumberFormatException, which is an IllegalArgumentException.
      return Integer.parseInt(value);
    }
    // Any other field type gets the raw string; a non-String field then fails in field.set with
    // IllegalArgumentException.
    return value;
  }

  private static void printUsage(Object target, Map<String, Field> fields, String appName,
                                 String appVersion, PrintStream out) {
    out.println(appName + " - v" + appVersion);
    for(Field field : fields.values()) {
      Object value;
      try {
        value = field.get(target);
      } catch (IllegalAccessException e) {
        value = null;
      }
      out.println("  --" + field.getName() + "=<" + field.getType().getSimpleName() + ">  "
                    + field.getAnnotation(Option.class).usage() + " (default: " + value + ")");
    }
  }
}
