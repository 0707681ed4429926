/*
 * Prints each reported group as one line on standard output. collectSamples turns every metric of
 * the group into a plain value keyed by name, and transmitData prints that string after the
 * group's spec.
 */
package org.garrera.mcf.reporter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Sampling;
import com.codahale.metrics.Snapshot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.garrera.mcf.core.AbstractHeartbeatReporter;
import org.garrera.mcf.core.MetricGroup;

/**
 * Reporter that writes each group's sample line to standard output.
 */
public class StreamHeartbeatReporter extends AbstractHeartbeatReporter<String> {

    /**
     * The name is the key under which MetricReporterFactory keeps and stops the reporter.
     */
    public StreamHeartbeatReporter(String name) {
        super(name);
    }

    @Override
    protected void registerMetricGroup(MetricGroup group) {
        // Standard output needs no registration.
    }

    @Override
    protected boolean transmitData(final MetricGroup group, final String data) {
        System.out.println(group.getMetricGroupSpec() + " " + data);
        // Printing is taken as success, so the factory logs no transmit failure for this reporter.
        return true;
    }

    /**
     * One line with every metric of the group in name order, e.g.
     * "{hits=3, latency={count=2, min=1, mean=1.5, max=2}}".
     */
    @Override
    protected String collectSamples(final MetricGroup group) {
        // A TreeMap orders the names whatever order the group's metrics come in.
        Map<String, Object> sample = new TreeMap<>();
        for (Map.Entry<String, Metric> entry : group.<Metric>getMetrics().entrySet()) {
            sample.put(entry.getKey(), valueOf(entry.getValue()));
        }
        // A map prints as "{a=1, b=2}", and nested maps print the same way inside it.
        return sample.toString();
    }

    /**
     * Gauges are read at this moment, counters give their count, histograms and timers give count,
     * min, mean and max, and meters give count and mean rate. Any other metric gives an empty map,
     * printed as {}.
     */
    private static Object valueOf(Metric metric) {
        if (metric instanceof Gauge) {
            return ((Gauge<?>) metric).getValue();
        }
        if (metric instanceof Counter) {
            return ((Counter) metric).getCount();
        }
        Map<String, Object> values = new LinkedHashMap<>();
        // Tested before Metered because a Dropwizard timer is both, and this branch order gives
        // timers the snapshot values rather than a rate.
        if (metric instanceof Sampling) {
            // histograms and timers
            Snapshot snapshot = ((Sampling) metric).getSnapshot();
            // Histogram and Timer also implement Counting, so the cast holds for both. A histogram
            // holding 2 and 5 gives count=2, min=2 and max=5.
            values.put("count", ((Counting) metric).getCount());
            values.put("min", snapshot.getMin());
            values.put("mean", snapshot.getMean());
            values.put("max", snapshot.getMax());
        } else if (metric instanceof Metered) {
            values.put("count", ((Metered) metric).getCount());
            values.put("meanRate", ((Metered) metric).getMeanRate());
        }
        return values;
    }
}
