/*
 * Lets callers look up or stop a reporter by name or instance; AbstractHeartbeatReporter.stop
 * calls stopReporter(this) at most once.
 */
package com.ebay.raptor.mcf.api.reporter;

import org.garrera.mcf.core.AbstractHeartbeatReporter;

/**
 * Interface for MetricReporterFactory
 *
 */
public interface IMetricReporterFactory {

    void stopReporter(String reportName);
    void stopReporter(AbstractHeartbeatReporter<?> reporter);
    AbstractHeartbeatReporter<?> getReporter(String reportName);
}
