/*
 * Checks that DropwizardMetricRegistryFactory turns each @Metric method into a gauge that calls
 * the method on every read. The gauge is named by the annotation, or else by the method. The test
 * also checks that the annotation's type is kept in the metric spec.
 */
package org.garrera.mcf.annotation;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.Gauge;

import org.garrera.mcf.core.DropwizardMetricRegistryFactory;
import org.garrera.mcf.core.MetricGroup;
import org.garrera.mcf.core.MetricType;
import org.garrera.mcf.core.Resolution;
import org.junit.After;
import org.junit.Test;

public class MetricTest {

    private static class QueueGroup extends MetricGroup {
        /**
         * Package-visible so the test can change what the gauges read.
         */
        int size;

        QueueGroup() {
            super("test", "queue");
        }

        /**
         * COUNTER only reaches the spec; the registered metric is still a gauge.
         */
        @Metric(name = "queue.size", type = MetricType.COUNTER)
        public int size() {
            return size;
        }

        @Metric
        public double load() {
            return size / 2.0;
        }

        @Override
        public Resolution getResolution() {
            return Resolution.FIVE_SECONDS;
        }

        @Override
        public boolean preReport() {
            return true;
        }

        @Override
        public void postReport() {
        }
    }

    @After
    public void reset() {
        // Clears the static index and the factory so the next test builds the group from scratch.
        MetricGroup.removeMetricGroup("test", "queue", null);
        MetricGroup.setMetricRegistryFactory(null);
    }

    @Test
    public void metricMethodsAreGaugesReadEachTime() {
        // Must be set before the group is built so that creating it registers the annotated
        // gauges.
        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
        QueueGroup group = new QueueGroup();
        Gauge<?> size = group.<Gauge<?>>getGauges().get("queue.size");
        group.size = 3;
        // The gauge returns a boxed Integer, so it equals the int 3 here; a long 3L would not
        // match.
        assertEquals(3, size.getValue());
        group.size = 4;
        assertEquals(4, size.getValue());
        // With size 4, load reads 4 / 2.0 = 2.0, under its method name because the annotation
        // gives none.
        assertEquals(2.0, group.<Gauge<?>>getGauges().get("load").getValue());
        assertEquals(MetricType.COUNTER, group.getMetricSpec("queue.size").getMetricType());
    }
}
