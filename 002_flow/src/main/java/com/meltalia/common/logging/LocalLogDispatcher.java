package com.meltalia.common.logging;

import com.meltalia.api.common.LogDispatcher;
import com.meltalia.common.conf.CConfiguration;

/**
 * Dispatcher of user log lines used when the flow runs on a single node: the lines stay in the
 * process's own log.
 */
public class LocalLogDispatcher implements LogDispatcher {
  public LocalLogDispatcher(CConfiguration conf) {
  }
}
