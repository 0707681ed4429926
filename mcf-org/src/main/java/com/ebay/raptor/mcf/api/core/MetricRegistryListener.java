package com.ebay.raptor.mcf.api.core;

/**
 * Listener to receive notifications when metrics are added or removed from the
 * {@link IMetricRegistry}.
 * 
 */
public interface MetricRegistryListener {
	<T> void onMetricAdded(String name, T metric);

	/**
	 * Null registries never call either method; listeners added to them are lost.
	 */
	void onMetricRemoved(String name);
}
