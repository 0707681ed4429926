package org.garrera.mcf.core;

import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;

/**
 * A group of {@link #resolution}, five seconds unless changed; preReport answers {@link #report},
 * or throws {@link #failure} when that is set.
 */
public class TestMetricGroup extends MetricGroup {
    /**
     * Volatile: set by the test thread, read on the reporter's thread.
     */
    volatile Resolution resolution = Resolution.FIVE_SECONDS;
    volatile boolean report = true;
    volatile RuntimeException failure;
    /**
     * Count of one: the first call opens the latch; later calls change nothing.
     */
    final CountDownLatch preReported = new CountDownLatch(1);
    final CountDownLatch postReported = new CountDownLatch(1);

    public TestMetricGroup(String name) {
        this(name, null);
    }

    TestMetricGroup(String name, SortedMap<String, String> dimensions) {
        super("test", name, dimensions);
    }

    @Override
    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public boolean preReport() {
        // Counted before throwing, so a failing call is still seen.
        preReported.countDown();
        if (failure != null) {
            throw failure;
        }
        return report;
    }

    @Override
    public void postReport() {
        postReported.countDown();
    }
}
