package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.core.IMetricRegistry;
import com.ebay.raptor.mcf.api.core.IMetricRegistryFactory;
import com.ebay.raptor.mcf.api.core.MetricRegistryListener;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetricGroup is a collection of metrics under a particular context (domain, name and dimensions).
 * <p>
 * Each instance of this class is unique (domain + name + dimensions) across the JVM.
 * </p>
 * <p>
 * The main use of this class is for providing an infrastructure to aggregate and classify metrics.
 * </p>
 * <p>
 * Each MetricGroup uses a MetricRegistry to keep track of all the metrics within in its own context. This class gives the users easy access
 * to the underlying IMetricRegistry's methods.
 * </p>
 */
public abstract class MetricGroup {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricGroup.class);
    /**
     * JVM-wide index of live groups by spec; the constructor fills it and removeMetricGroup
     * empties it.
     */
    private static final ConcurrentMap<MetricGroupSpec, MetricGroup> metricGroups = new ConcurrentHashMap<>();
    /**
     * Guards index registration and registry creation in the constructor, and the factory swap.
     */
    private static final Object lock = new Object();
    /**
     * Null until set, or until the first group is built, which installs a
     * NullMetricRegistryFactory.
     */
    private static IMetricRegistryFactory metricRegistryFactory;

    /**
     * Not final: setMetricRegistryFactory swaps in a real registry for groups first served by the
     * null factory; volatile so other threads see the swap.
     */
    private volatile IMetricRegistry metricRegistry;
    private final MetricGroupSpec metricGroupSpec;
    private AbstractHeartbeatReporter<?> reporter;

    /**
     * Same as null dimensions, which gives an empty dimension map.
     */
    public MetricGroup(String domain, String name) {
        this(domain, name, null);
    }

    @SuppressWarnings("unchecked")
    public MetricGroup(String domain, String name, SortedMap<String, String> dimensions) {
        metricGroupSpec = new MetricGroupSpec(domain, name, dimensions);
        synchronized (lock) {
            // putIfAbsent keeps the first group for a spec; on a clash the index still points at
            // the earlier instance, though this one still gets its own registry below.
            MetricGroup metricGroup = metricGroups.putIfAbsent(metricGroupSpec, this);
            if (metricGroup != null) {
                LOGGER.warn("The metric group spec {} is already in use. This might cause problems", metricGroupSpec);
            }
            // Groups built before setMetricRegistryFactory get a null registry and are recorded
            // for later replacement.
            if (metricRegistryFactory == null) {
                metricRegistryFactory = new NullMetricRegistryFactory();
            }
            // This runs before any subclass constructor body, so subclass fields are not yet set
            // when the factory receives this group.
            metricRegistry = metricRegistryFactory.create(this);
        }
    }

    /**
     * Returns a MetricGroup for the given context.
     * If the requested MetricGroup has not been registered, it returns null.
     *
     * @param domain     MetricGroup domain
     * @param name       MetricGroup Name.
     * @param dimensions MetricGroup Dimensions.
     * @return The MetricGroup for the given context or null if there's no MetricGroup registered.
     */
    public static MetricGroup getMetricGroup(String domain, String name, SortedMap<String, String> dimensions) {
        // Builds a spec only to look it up, so a null or blank domain or name throws rather than
        // returning null.
        return getMetricGroup(new MetricGroupSpec(domain, name, dimensions));
    }

    /**
     * Returns the MetricGroup with the given metricGroupName.
     *
     * @param metricGroupSpec MetricGroup context
     * @return The registered MetricGroup or null if there's not a MetricGroup for the given metricGroupName.
     */
    public static MetricGroup getMetricGroup(MetricGroupSpec metricGroupSpec) {
        // Matches on the spec's domain, name and dimensions string; null if never registered or
        // already removed.
        return metricGroups.get(metricGroupSpec);
    }

    /**
     * Validates the parts like the constructor, so a null or blank domain or name throws.
     */
    public static boolean removeMetricGroup(String domain, String name, SortedMap<String, String> dimensions) {
        return removeMetricGroup(new MetricGroupSpec(domain, name, dimensions));
    }

    /**
     * Removes the MetricGroup from the underlying reporter, then it removes all its registered metrics
     * and deallocates the resources.
     *
     * @param metricGroup MetricGroup to be removed.
     * @return return true if the metric group was removed successfully.
     */
    public static boolean removeMetricGroup(MetricGroup metricGroup) {
        return removeMetricGroup(metricGroup.getMetricGroupSpec());
    }

    /**
     * Removes the MetricGroup from the underlying reporter, then it removes all its registered metrics
     * and deallocates the resources.
     *
     * @param metricGroupSpec MetricGroup For MetricGroup to be removed.
     * @return return true if the metric group was removed successfully.
     */
    @SuppressWarnings("unchecked")
    public static boolean removeMetricGroup(MetricGroupSpec metricGroupSpec) {
        // Removing from the index first means a second call for the same spec returns false and
        // does nothing.
        MetricGroup metricGroup = metricGroups.remove(metricGroupSpec);
        if (metricGroup != null) {
            // The reporter is detached before metrics are removed, so the group leaves the
            // reporter's map first.
            AbstractHeartbeatReporter<?> reporter = metricGroup.getReporter();
            if (reporter != null) {
                reporter.remove(metricGroup);
            }
            // With a null registry this map is empty, so no metric is removed.
            Map<String, Object> metrics = metricGroup.getMetrics();
            for (String metricName : metrics.keySet()) {
                metricGroup.remove(metricName);
            }
        }
        return (metricGroup != null);
    }

    /**
     * set the implementation of IMetricRegistryFactory.
     * <br>
     * allow users to specify a different metric registry implementation
     *
     * @param factory the factory used to create metric registries
     */
    public static void setMetricRegistryFactory(IMetricRegistryFactory factory) {
        // Only the first real factory rebuilds registries; later calls just change the factory
        // used by new groups. Null registries hold no metrics or listeners, so none carry over.
        synchronized (lock) {
            if (factory != null && metricRegistryFactory instanceof NullMetricRegistryFactory) {
                // replace the null registries handed out before a real factory was set
                for (MetricGroup metricGroup : ((NullMetricRegistryFactory) metricRegistryFactory).getMetricGroups()) {
                    metricGroup.metricRegistry = factory.create(metricGroup);
                }
                ((NullMetricRegistryFactory) metricRegistryFactory).getMetricGroups().clear();
            }
            // Passing null resets the factory; the next new group then installs a fresh
            // NullMetricRegistryFactory.
            metricRegistryFactory = factory;
        }
    }

    /**
     * Returns the resolution for this MetricGroup.
     *
     * @return MetricGroup's resolution.
     */
    public abstract Resolution getResolution();

    /**
     * Gets called everytime a reporting cycle begins.
     * <br>
     * Note:
     * If this method takes too long to get executed, then you might miss
     * some data points for some of your metrics.
     *
     * @return true if the collect should proceed.
     */
    public abstract boolean preReport();

    /**
     * Gets called everytime a reporting cycle stops.
     * <br>
     * Note:
     * If this method takes too long to get executed, then you might miss
     * some data points for some of your metrics.
     */
    public abstract void postReport();

    public AbstractHeartbeatReporter<?> getReporter() {
        return reporter;
    }

    /**
     * Called by reporters on add and remove; setting it directly leaves the reporter's own map
     * unchanged.
     */
    public void setReporter(AbstractHeartbeatReporter<?> reporter) {
        this.reporter = reporter;
    }

    public final MetricGroupSpec getMetricGroupSpec() {
        return metricGroupSpec;
    }

    public final String getDomain() {
        return metricGroupSpec.getDomain();
    }

    public final String getName() {
        return metricGroupSpec.getName();
    }

    public final SortedMap<String, String> getDimensions() {
        return metricGroupSpec.getDimensions();
    }

    public MetricSpec getMetricSpec(String metricName) {
        return metricRegistry.getMetricSpec(metricName);
    }

    /**
     * Adds the metric under the given name to the registry.
     * <p>
     * If the metric name is already registered, an
     * {@link IllegalArgumentException} is thrown.
     *
     * @param metric the metric
     * @return the metric
     * @throws IllegalArgumentException if the name is already registered
     */
    public <T> T register(String name, T metric) throws IllegalArgumentException {
        // The cast is unchecked; a wrong T surfaces as ClassCastException where the caller assigns
        // the result.
        return (T) metricRegistry.register(name, metric);
    }

    /**
     * Removes the metric with the given name.
     *
     * @param name the name of the metric
     * @return whether or not the metric was removed
     */
    public boolean remove(String name) {
        return metricRegistry.remove(name);
    }

    /**
     * Returns an existing counter or registers a new counter
     * under the given name.
     * <p>
     * This method is designed for use in instrumenting code where metrics are
     * shared across many class instances.
     *
     * @return the pre-existing or new metric
     */
    public <T> T counter(String name) {
        // Spec name is the group spec plus the metric name, e.g. "web.req.{}.hits". Counters carry
        // LONG values; with a null registry this returns null.
        return (T) metricRegistry.getOrCreateMetric(new MetricSpec(metricGroupSpec, name, MetricType.COUNTER, ValueType.LONG));
    }


    /**
     * Returns an existing histogram or registers a new histogram
     * under the given name.
     * <p>
     * This method is designed for use in instrumenting code where metrics are
     * shared across many class instances.
     *
     * @return the pre-existing or new metric
     */
    public <T> T histogram(String name) {
        // Histograms, meters and timers are all COMPOSITE valued.
        return (T) metricRegistry.getOrCreateMetric(new MetricSpec(metricGroupSpec, name, MetricType.HISTOGRAM, ValueType.COMPOSITE));
    }

    /**
     * Returns an existing meter or registers a new meter
     * under the given name.
     * <p>
     * This method is designed for use in instrumenting code where metrics are
     * shared across many class instances.
     *
     * @return the pre-existing or new metric
     */
    public <T> T meter(String name) {
        return (T) metricRegistry.getOrCreateMetric(new MetricSpec(metricGroupSpec, name, MetricType.METER, ValueType.COMPOSITE));
    }

    /**
     * Returns an existing timer or registers a new timer under
     * the given name.
     * <p>
     * This method is designed for use in instrumenting code where metrics are
     * shared across many class instances.
     *
     * @return the pre-existing or new metric
     */
    public <T> T timer(String name) {
        return (T) metricRegistry.getOrCreateMetric(new MetricSpec(metricGroupSpec, name, MetricType.TIMER, ValueType.COMPOSITE));
    }

    /**
     * Adds a {@link MetricRegistryListener} to the registry.
     *
     * @param listener the listener that will be notified
     */
    public void addListener(MetricRegistryListener listener) {
        // With a null registry the listener is dropped and is not moved to a registry installed
        // later.
        metricRegistry.addListener(listener);
    }

    /**
     * Removes a {@link MetricRegistryListener} from the registry.
     *
     * @param listener the listener that will be removed
     */
    public void removeListener(MetricRegistryListener listener) {
        metricRegistry.removeListener(listener);
    }

    /**
     * Returns a set of the names of all the metrics in the registry.
     *
     * @return the set of names
     */
    public SortedSet<String> getNames() {
        // Null, not an empty set, while the group has a null registry.
        return metricRegistry.getNames();
    }

    /**
     * Returns a map of all the gauges by their names.
     *
     * @return all of the gauges in the registry
     */
    @SuppressWarnings("unchecked")
    public <T> SortedMap<String, T> getGauges() {
        // Each typed getter returns null while the group has a null registry.
        return (SortedMap<String, T>) metricRegistry.getMetrics(MetricType.GAUGE);
    }

    /**
     * Returns a map of all the counters by their names.
     *
     * @return all of the counters in the registry
     */
    @SuppressWarnings("unchecked")
    public <T> SortedMap<String, T> getCounters() {
        return (SortedMap<String, T>) metricRegistry.getMetrics(MetricType.COUNTER);
    }

    /**
     * Returns a map of all the histograms by their names.
     *
     * @return all of the histograms in the registry
     */
    @SuppressWarnings("unchecked")
    public <T> SortedMap<String, T> getHistograms() {
        return (SortedMap<String, T>) metricRegistry.getMetrics(MetricType.HISTOGRAM);
    }

    /**
     * Returns a map of all the meters by their names.
     *
     * @return all of the meters in the registry
     */
    @SuppressWarnings("unchecked")
    public <T> SortedMap<String, T> getMeters() {
        return (SortedMap<String, T>) metricRegistry.getMetrics(MetricType.METER);
    }

    /**
     * Returns a map of all the timers by their names.
     *
     * @return all of the timers in the registry
     */
    @SuppressWarnings("unchecked")
    public <T> SortedMap<String, T> getTimers() {
        return (SortedMap<String, T>) metricRegistry.getMetrics(MetricType.TIMER);
    }

    /**
     * Returns a map of all the metric names to their corresponding metrics.
     *
     * @return the metric map
     */
    public <T> Map<String, T> getMetrics() {
        // Empty, never null, with the null registry; removeMetricGroup iterates this map.
        return (Map<String, T>) metricRegistry.getAllMetrics();
    }
}
