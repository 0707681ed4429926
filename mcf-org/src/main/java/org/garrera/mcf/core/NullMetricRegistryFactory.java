package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.core.IMetricRegistry;
import com.ebay.raptor.mcf.api.core.IMetricRegistryFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Factory handing out null registries while no real factory is set.
 * Remembers the groups it served so their registries can be replaced later.
 */
class NullMetricRegistryFactory implements IMetricRegistryFactory {

    /**
     * Holds every group served so setMetricRegistryFactory can give each one a real registry;
     * synchronized because groups may be built on many threads.
     */
    private final Set<MetricGroup> metricGroups = Collections.synchronizedSet(new HashSet<MetricGroup>());
    @Override
    public IMetricRegistry create(MetricGroup metricGroup) {
        metricGroups.add(metricGroup);
        return new NullMetricRegistry();
    }

    Set<MetricGroup> getMetricGroups() {
        return metricGroups;
    }
}
