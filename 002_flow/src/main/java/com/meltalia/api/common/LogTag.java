package com.meltalia.api.common;

/**
 * Tag under which log lines are collected.
 */
public interface LogTag {
  /**
   * The value under which this tag's lines are grouped.
   */
  public String getTag();
}
