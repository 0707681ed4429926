package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.core.IMetricRegistry;
import com.ebay.raptor.mcf.api.core.IMetricRegistryFactory;

/**
 * Factory giving each group its own Dropwizard MetricRegistry, installed with
 * MetricGroup.setMetricRegistryFactory.
 */
public class DropwizardMetricRegistryFactory implements IMetricRegistryFactory {

    /**
     * Also registers, for each {@link org.garrera.mcf.annotation.Metric} method of the group, a
     * gauge that calls the method each time it is read.
     */
    @Override
    public IMetricRegistry<?> create(MetricGroup metricGroup) {
        // A fresh registry per call, so groups never share metric names.
        DropwizardMetricRegistry metricRegistry = new DropwizardMetricRegistry();
        // Runs inside the MetricGroup constructor, before subclass fields are set; the gauges read
        // them only later.
        metricRegistry.registerAnnotatedGauges(metricGroup);
        return metricRegistry;
    }
}
