package com.ebay.raptor.mcf.api.core;

import org.garrera.mcf.core.MetricGroup;

/**
 * Interface for factory class used to create metric registries
 *
 */
public interface IMetricRegistryFactory {
    /**
     * Called from MetricGroup's constructor while a static lock is held.
     */
    IMetricRegistry<?> create(MetricGroup metricGroup);
}
