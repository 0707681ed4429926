package org.garrera.mcf.core;

import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * MetricGroupSpec encapsulates the context metadata for a MetricGroup (domain, name and dimensions).
 * <p>
 * Each instance of this class is unique (domain + name + dimensions) across the JVM.
 * </p>
 */
public class MetricGroupSpec implements Comparable<MetricGroupSpec> {

    private final String domain;
    private final String name;
    private final SortedMap<String, String> dimensions;
    private final String metricGroupName;

    /**
     * Domain and name are stored untrimmed, so " web" and "web" make different specs; only null or
     * all-blank values are rejected.
     */
    public MetricGroupSpec(String domain, String name, SortedMap<String, String> dimensions) {
        if (domain == null || domain.trim().isEmpty()) {
            throw new IllegalArgumentException("Metric Group domain can't be null or empty.");
        }
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Metric Group name can't be null or empty.");
        }
        this.domain = domain;
        this.name = name;
        // Copying into a sorted map fixes key order and keeps later changes to the caller's map
        // out of this spec.
        this.dimensions = new TreeMap<>();
        if (dimensions != null) {
            for (Map.Entry<String, String> entry : dimensions.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Only dimension values are checked here, not keys.
                if (value == null || value.trim().isEmpty()) {
                    throw new IllegalArgumentException("Dimension [" + entry.getKey() + "] value can't be null or empty. ");
                }
                this.dimensions.put(key, value);
            }
        }
        //Metric name (domain.name.dimensions)  should be unique through the JVM
        this.metricGroupName = this.domain + "." + this.name + "." + this.dimensions;
    }

    /**
     * Metric Domain.
     *
     * @return Metric Domain.
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * Metric Name.
     *
     * @return Metric Name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Unmodifiable Metric Dimensions.
     *
     * @return Unmodifiable Metric Dimensions.
     */
    public SortedMap<String, String> getDimensions() {
        // Read-only view; callers cannot change the dimensions that the group name was built from.
        return Collections.unmodifiableSortedMap(this.dimensions);
    }

    /**
     * Equality, hashing and ordering all use metricGroupName, e.g. "web.req.{host=a, pool=b}", or
     * "web.req.{}" with no dimensions.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricGroupSpec that = (MetricGroupSpec) o;
        return metricGroupName.equals(that.metricGroupName);
    }

    @Override
    public int hashCode() {
        return metricGroupName.hashCode();
    }

    @Override
    public String toString() {
        return this.metricGroupName;
    }

    @Override
    public int compareTo(MetricGroupSpec o) {
        return metricGroupName.compareTo(o.metricGroupName);
    }
}
