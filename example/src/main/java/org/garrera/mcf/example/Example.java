/*
 * Builds two order groups that differ only by their shop dimension, gives the north group a
 * counter and a histogram, and starts two reporters on one MetricReporterFactory. The heartbeat
 * reporter gets north and the stream reporter gets south, so each group is sent one way only. The
 * main thread then waits past the first five-second run and stops both reporters by name.
 */
package org.garrera.mcf.example;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;

import java.util.Collections;
import java.util.TreeMap;

import org.garrera.mcf.annotation.Metric;
import org.garrera.mcf.core.DropwizardMetricRegistryFactory;
import org.garrera.mcf.core.MetricGroup;
import org.garrera.mcf.core.MetricReporterFactory;
import org.garrera.mcf.core.Resolution;
import org.garrera.mcf.reporter.StreamHeartbeatReporter;
import org.garrera.mcf.reporter.cal.HcCalHeartbeatReporter;

/**
 * Reports the orders of two shops for one five-second cycle: one shop as heartbeats, the other
 * to standard output.
 */
public class Example {

    static class OrdersGroup extends MetricGroup {
        /**
         * Taken at construction, so uptime counts from when the group is built, not from when a
         * reporter starts.
         */
        private final long started = System.currentTimeMillis();

        OrdersGroup(String shop) {
            // The single shop dimension is what keeps the north and south groups apart, since both
            // have the same domain and name.
            super("example", "orders", new TreeMap<>(Collections.singletonMap("shop", shop)));
        }

        @Metric(name = "uptime.seconds")
        public long uptimeSeconds() {
            // Integer division truncates, so 5,999 ms gives 5.
            return (System.currentTimeMillis() - started) / 1000;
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

    @SuppressWarnings("deprecation")
    public static void main(String[] args) throws InterruptedException {
        // Installed before the groups are built, so their helpers return real metrics; with no
        // factory, counter returns null.
        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
        OrdersGroup north = new OrdersGroup("north");
        OrdersGroup south = new OrdersGroup("south");
        north.<Counter>counter("placed").inc(3);
        // After the updates below, the histogram holds the two values 2 and 5.
        Histogram size = north.histogram("size");
        size.update(2);
        size.update(5);

        MetricReporterFactory reporterFactory = new MetricReporterFactory();
        HcCalHeartbeatReporter heartbeats = new HcCalHeartbeatReporter("example");
        StreamHeartbeatReporter stream = new StreamHeartbeatReporter("stream");
        // Each start schedules one task per Resolution, and each task's first run comes one period
        // after the start.
        reporterFactory.startReporter(heartbeats);
        reporterFactory.startReporter(stream);
        // Groups may be added after start because every run reads the reporter's current groups.
        heartbeats.add(north);
        // South has only its uptime.seconds gauge, so its stream line holds that one value.
        stream.add(south);

        // one cycle of Resolution.FIVE_SECONDS
        Thread.sleep(6000);
        // Stopping by name calls the reporter's stop, which calls back the factory to cancel its
        // tasks.
        reporterFactory.stopReporter(heartbeats.getName());
        reporterFactory.stopReporter(stream.getName());
    }
}
