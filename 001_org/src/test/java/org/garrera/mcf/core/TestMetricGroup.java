package org.garrera.mcf.core;

import java.util.SortedMap;

/**
 * A group reported every five seconds.
 */
public class TestMetricGroup extends MetricGroup {

    public TestMetricGroup(String name) {
        this(name, null);
    }

    TestMetricGroup(String name, SortedMap<String, String> dimensions) {
        super("test", name, dimensions);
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
