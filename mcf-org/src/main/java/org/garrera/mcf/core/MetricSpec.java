/*
 * Describes one metric by its short name, metric type and value type, plus a full name that
 * prefixes the owning group spec.
 */
package org.garrera.mcf.core;

public class MetricSpec {

    private final String name;
    private final MetricType metricType;
    private final ValueType valueType;
    private final String metricName;

    public MetricSpec(MetricGroupSpec groupSpec, String name, MetricType metricType, ValueType valueType) {
        this.name = name;
        this.metricType = metricType;
        this.valueType = valueType;
        // The group spec prints as domain.name.dimensions, so domain "app", name "db", no
        // dimensions and name "hits" give "app.db.{}.hits".
        this.metricName = groupSpec  + "." + name;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getName() {
        return name;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    public ValueType getValueType() {
        return valueType;
    }
}
