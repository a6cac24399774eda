// Stand-in for the Flume agent that collects user log lines in distributed mode: no agent runs
// here, so the lines stay in the process's own log, as with LocalLogDispatcher.
package com.meltalia.common.logging;

import com.meltalia.common.conf.CConfiguration;

public class FlumeLogDispatcher extends LocalLogDispatcher {
  public FlumeLogDispatcher(CConfiguration conf) {
    super(conf);
  }
}
