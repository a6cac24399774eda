// Stand-in for the overlord metrics collection server's interface (no such host here).
package com.meltalia.metrics2.collector;

import com.meltalia.common.service.Server;

/**
 * Receives the metrics processes report and stores them.
 */
public interface MetricsCollectionServerInterface extends Server {
}
