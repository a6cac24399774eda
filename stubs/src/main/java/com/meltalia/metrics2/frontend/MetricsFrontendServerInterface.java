// Stand-in for the overlord metrics front-end server's interface (no such host here).
package com.meltalia.metrics2.frontend;

import com.meltalia.common.service.Server;

/**
 * Answers queries on the stored metrics.
 */
public interface MetricsFrontendServerInterface extends Server {
}
