/*
 * Runs the real MetricReporterFactory schedule against a reporter that records what it transmits.
 * One five-second run transmits only groups of that resolution whose preReport agrees. A group
 * that throws is logged without stopping the others. A stopped reporter is forgotten and sends
 * nothing.
 */
package org.garrera.mcf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Counter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.garrera.mcf.reporter.StreamHeartbeatReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetricReporterFactoryTest {

    /**
     * Records what the cycle transmits, as "group-name sample".
     */
    private static class RecordingReporter extends StreamHeartbeatReporter {
        /**
         * Filled on the reporter thread and polled with a timeout on the test thread.
         */
        final BlockingQueue<String> transmitted = new LinkedBlockingQueue<>();

        RecordingReporter(String name) {
            super(name);
        }

        @Override
        protected boolean transmitData(MetricGroup group, String data) {
            // Records the group's name rather than its full spec, then still prints the line.
            transmitted.add(group.getName() + " " + data);
            return super.transmitData(group, data);
        }
    }

    private final MetricReporterFactory factory = new MetricReporterFactory();
    private final RecordingReporter reporter = new RecordingReporter("recording");
    private TestMetricGroup orders;

    @Before
    public void startReporter() {
        // The factory goes in first so orders gets a real counter; the reporter starts before
        // groups are added because each run reads its current groups.
        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
        orders = new TestMetricGroup("orders");
        orders.<Counter>counter("placed").inc(2);
        factory.startReporter(reporter);
        reporter.add(orders);
    }

    @After
    public void reset() {
        // Stopping cancels the scheduled tasks through the factory callback. Removing groups that
        // a test never built just answers false.
        reporter.stop();
        for (String name : new String[] { "throwing", "silent", "slow" }) {
            MetricGroup.removeMetricGroup("test", name, null);
        }
        MetricGroup.removeMetricGroup(orders);
        MetricGroup.setMetricRegistryFactory(null);
    }

    @Test
    public void cycleTransmitsGroupsOfItsResolutionThatAgreeDespiteOneThatThrows() throws InterruptedException {
        // "throwing" comes before "orders" in the reporter's map, so a failure that escaped would
        // keep "orders" from being transmitted
        TestMetricGroup throwing = new TestMetricGroup("throwing");
        // preReport throws this instead of answering.
        throwing.failure = new IllegalStateException("no sample");
        TestMetricGroup silent = new TestMetricGroup("silent");
        // preReport answers false, so nothing is transmitted, but postReport still runs.
        silent.report = false;
        TestMetricGroup slow = new TestMetricGroup("slow");
        // Left to the one-minute task, which the five-second task skips.
        slow.resolution = Resolution.ONE_MINUTE;
        reporter.add(throwing);
        reporter.add(silent);
        reporter.add(slow);

        // The first five-second run comes about five seconds after start; the wait allows ten
        // seconds. The counter incremented by 2 shows as placed=2.
        assertEquals("orders {placed=2}", reporter.transmitted.poll(10, TimeUnit.SECONDS));
        assertTrue(orders.postReported.await(1, TimeUnit.SECONDS));
        // The throwing group was visited, and orders was transmitted anyway.
        assertTrue(throwing.preReported.await(1, TimeUnit.SECONDS));
        assertTrue(silent.postReported.await(1, TimeUnit.SECONDS));
        // No other group was transmitted: the silent group declined and the throwing one failed.
        assertNull(reporter.transmitted.poll());
        // The count stays 1 because the task for the slow group's resolution has not run yet.
        assertEquals(1, slow.preReported.getCount());
    }

    @Test
    public void stoppedReporterIsForgottenAndTransmitsNothing() throws InterruptedException {
        assertSame(reporter, factory.getReporter("recording"));
        // Stopping by name must reach the reporter's own stop.
        factory.stopReporter("recording");

        assertTrue(reporter.isStopped());
        assertNull(factory.getReporter("recording"));
        // Waits six seconds, longer than one five-second period, and expects nothing to arrive.
        assertNull(reporter.transmitted.poll(6, TimeUnit.SECONDS));
    }
}
