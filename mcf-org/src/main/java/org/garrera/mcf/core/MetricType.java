package org.garrera.mcf.core;

/**
 * The different type of metric classes.
 */
public enum MetricType {

    /**
     * MetricGroup has creator helpers only for COUNTER, HISTOGRAM, METER and TIMER.
     */
    GAUGE,
    COUNTER,

    COUNTER_CREATE_GAUGE,
    COUNTER_REPLACE_WITH_GAUGE,

    SUMMARY,

    METER,
    HISTOGRAM,
    TIMER,

    EVENT
}
