/*
 * Registry that keeps nothing, handed out by NullMetricRegistryFactory until MetricGroup gets a
 * real factory and replaces it.
 */
package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.core.IMetricRegistry;
import com.ebay.raptor.mcf.api.core.MetricRegistryListener;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

class NullMetricRegistry implements IMetricRegistry {

    @Override
    public Object register(String name, Object metric) throws IllegalArgumentException {
        // The metric is dropped and the caller gets null, not its own metric back.
        return null;
    }

    @Override
    public SortedSet<String> getNames() {
        return null;
    }

    @Override
    public Object getOrCreateMetric(MetricSpec metricSpec) {
        // counter, histogram, meter and timer on a group backed here all return null.
        return null;
    }

    @Override
    public SortedMap getMetrics(MetricType type) {
        // getGauges and the other typed getters also see null here.
        return null;
    }

    @Override
    public Map getAllMetrics() {
        // Empty rather than null, so MetricGroup.removeMetricGroup can loop over its keys.
        return Collections.EMPTY_MAP;
    }

    @Override
    public boolean remove(String name) {
        return false;
    }

    @Override
    public MetricSpec getMetricSpec(String metricName) {
        return null;
    }

    @Override
    public void addListener(MetricRegistryListener listener) {

    }

    @Override
    public void removeListener(MetricRegistryListener listener) {

    }

    @Override
    public Object getMetricRegistry() {
        return null;
    }

}
