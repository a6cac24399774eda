package com.meltalia.api.common;

/**
 * Destination of user log lines.
 */
public interface LogDispatcher {
}
