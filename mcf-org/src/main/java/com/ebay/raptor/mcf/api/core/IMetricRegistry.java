package com.ebay.raptor.mcf.api.core;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.garrera.mcf.core.MetricSpec;
import org.garrera.mcf.core.MetricType;

/**
 * Interface for a metric registry.
 * 
 * @param <T> the type of the objects tracked by this registry
 */
public interface IMetricRegistry<T> {

	/**
	 * Adds the metric under the given name to the registry.
	 * <p>
	 * If the metric name is already registered, an
	 * {@link IllegalArgumentException} is thrown.
	 *
	 * @param metric the metric
	 * @return the metric
	 * @throws IllegalArgumentException 		if the name is already registered
	 */
	<U extends T> U register(String name, U metric) throws IllegalArgumentException;

	/**
	 * Returns a set of the names of all the metrics in the registry.
	 *
	 * @return the set of names
	 */
	SortedSet<String> getNames();

	/**
	 * Returns an existing metric or registers a new one using
	 * the provided MetricSpec.
	 * <p>
	 * This method is designed for use in instrumenting code where metrics are
	 * shared across many class instances.
	 *
	 * @return the a new or pre-existing metric
	 */
	<U extends T> U getOrCreateMetric(MetricSpec metricSpec);


	<U extends T> SortedMap<String, U> getMetrics(MetricType type);


	/**
	 * Returns a map of all the metric names to their corresponding metrics.
	 *
	 * @return the metric map
	 */
	Map<String, T> getAllMetrics();

	/**
	 * Removes the metric with the given name.
	 *
	 * @param name the name of the metric
	 * @return whether or not the metric was removed
	 */
	boolean remove(String name);

	/**
	 * Returns the spec a metric was created with; the null registry returns null for every name.
	 */
	MetricSpec getMetricSpec(String metricName);

	/**
	 * Adds a {@link MetricRegistryListener} to the registry.
	 *
	 * @param listener the listener that will be notified
	 */
	void addListener(MetricRegistryListener listener);

	/**
	 * Removes a {@link MetricRegistryListener} from the registry.
	 *
	 * @param listener the listener that will be removed
	 */
	void removeListener(MetricRegistryListener listener);

	/**
	 * The returned object's type depends on the implementation; the null registry returns null.
	 */
	Object getMetricRegistry();

}
