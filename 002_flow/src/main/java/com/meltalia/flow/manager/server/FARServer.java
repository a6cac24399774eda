/*
 * Marker interface that adds no members beyond those of Server.
 */
package com.meltalia.flow.manager.server;

import com.meltalia.common.service.Server;

public interface FARServer extends Server {
}
