/*
 * Prints a throwable's stack trace, causes included, into an in-memory writer and returns the
 * text.
 */
package com.meltalia.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders stack traces as text.
 */
public final class StackTraceUtil {
  public static String toStringStackTrace(Throwable t) {
    StringWriter writer = new StringWriter();
    t.printStackTrace(new PrintWriter(writer, true));
    return writer.toString();
  }
}
