package com.meltalia.flow.manager.server;

import com.meltalia.common.service.Server;

/**
 * FlowService server.
 */
public interface FlowManagerServer extends Server {
}
