package com.meltalia.flow.common;

import com.meltalia.api.common.LogTag;

/**
 * Defines the logging tag necessary for logging and finding logs in log collection
 * framework.
 */
public class FlowLogTag implements LogTag {
  private final String tag;

  public FlowLogTag(String accountId, String applicationId,
                    String flowId, String runId){
    // The run id is accepted but left out of the tag, so every run of the same flow shares one tag
    // such as "acct:app:flow".
    tag = String.format("%s:%s:%s",accountId,applicationId,flowId);
  }

  @Override
  public String getTag() {
    return tag;
  }
}
