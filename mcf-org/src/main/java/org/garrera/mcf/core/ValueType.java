/*
 * Metric value kind: MetricGroup counters use LONG; histograms, meters, timers COMPOSITE.
 */
package org.garrera.mcf.core;

public enum ValueType {
    INT, LONG, FLOAT, DOUBLE, COMPOSITE
}
