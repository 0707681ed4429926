/*
 * Backs one metric group with its own Dropwizard MetricRegistry and keeps a MetricSpec for each
 * metric name beside it. Gauges come from the group's @Metric methods, found by reflection when
 * the registry is created. Counters, histograms, meters and timers are made on demand by
 * getOrCreateMetric. Calls to remove drop both the metric and its spec. Group listeners are
 * wrapped in adapters, so each registry add or remove callback reaches onMetricAdded or
 * onMetricRemoved.
 */
package org.garrera.mcf.core;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ebay.raptor.mcf.api.core.IMetricRegistry;
import com.ebay.raptor.mcf.api.core.MetricRegistryListener;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registry handing on to a Dropwizard MetricRegistry of its own.
 */
class DropwizardMetricRegistry implements IMetricRegistry<Metric> {

    private final MetricRegistry registry = new MetricRegistry();
    /**
     * Keyed by the same names as the registry; only registerAnnotatedGauges and getOrCreateMetric
     * add specs, so a metric added through register alone has none.
     */
    private final ConcurrentMap<String, MetricSpec> metricSpecs = new ConcurrentHashMap<>();

    void registerAnnotatedGauges(final MetricGroup group) {
        // getMethods lists public methods only, inherited ones included, so an annotated method
        // must be public to be found.
        for (final Method method : group.getClass().getMethods()) {
            org.garrera.mcf.annotation.Metric annotation = method.getAnnotation(org.garrera.mcf.annotation.Metric.class);
            if (annotation == null) {
                continue;
            }
            // public methods of a non-public class can only be invoked once made accessible
            method.setAccessible(true);
            // An empty annotation name falls back to the method name; for example, a method load()
            // is registered as "load".
            String name = annotation.name().isEmpty() ? method.getName() : annotation.name();
            // Registration fails with IllegalArgumentException when the name is taken, so two
            // annotated methods sharing one name stop creation.
            register(name, new Gauge<Object>() {
                @Override
                public Object getValue() {
                    try {
                        // The method runs on every read, so the gauge shows the group's current
                        // state rather than a value captured at registration.
                        return method.invoke(group);
                    } catch (ReflectiveOperationException e) {
                        // Wraps the checked reflection failure because Gauge.getValue cannot
                        // declare it.
                        throw new IllegalStateException("Can't read metric " + method, e);
                    }
                }
            });
            // The spec takes its metric type from the annotation and its value type from the
            // return type; an int method annotated COUNTER gets COUNTER and INT, although the
            // metric itself is a gauge.
            metricSpecs.put(name, new MetricSpec(group.getMetricGroupSpec(), name, annotation.type(), valueType(method.getReturnType())));
        }
    }

    /**
     * A primitive and its boxed type map to the same value type; any other type, such as a String
     * or a Map, is COMPOSITE.
     */
    private static ValueType valueType(Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return ValueType.INT;
        }
        if (type == long.class || type == Long.class) {
            return ValueType.LONG;
        }
        if (type == float.class || type == Float.class) {
            return ValueType.FLOAT;
        }
        if (type == double.class || type == Double.class) {
            return ValueType.DOUBLE;
        }
        return ValueType.COMPOSITE;
    }

    @Override
    public <U extends Metric> U register(String name, U metric) throws IllegalArgumentException {
        return registry.register(name, metric);
    }

    @Override
    public SortedSet<String> getNames() {
        return registry.getNames();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <U extends Metric> U getOrCreateMetric(MetricSpec metricSpec) {
        String name = metricSpec.getName();
        Metric metric;
        switch (metricSpec.getMetricType()) {
            case COUNTER:
                metric = registry.counter(name);
                break;
            case HISTOGRAM:
                metric = registry.histogram(name);
                break;
            case METER:
                metric = registry.meter(name);
                break;
            case TIMER:
                metric = registry.timer(name);
                break;
            default:
                throw new IllegalArgumentException("Can't create a metric of type " + metricSpec.getMetricType());
        }
        // putIfAbsent keeps the first spec for a name, so a later call with a different spec for
        // an existing metric leaves the stored spec as it was.
        metricSpecs.putIfAbsent(name, metricSpec);
        // The cast is unchecked, so a caller asking for the wrong kind gets a ClassCastException
        // at its own assignment.
        return (U) metric;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <U extends Metric> SortedMap<String, U> getMetrics(MetricType type) {
        // Each branch returns Dropwizard's sorted map for that kind; the raw cast fits it to the
        // caller's type parameter.
        switch (type) {
            case GAUGE:
                return (SortedMap) registry.getGauges();
            case COUNTER:
                return (SortedMap) registry.getCounters();
            case HISTOGRAM:
                return (SortedMap) registry.getHistograms();
            case METER:
                return (SortedMap) registry.getMeters();
            case TIMER:
                return (SortedMap) registry.getTimers();
            default:
                // no other type is ever registered
                return new TreeMap<>();
        }
    }

    @Override
    public Map<String, Metric> getAllMetrics() {
        return registry.getMetrics();
    }

    @Override
    public boolean remove(String name) {
        // The spec is dropped even when the registry has no metric of that name; the result is
        // only the registry's answer.
        metricSpecs.remove(name);
        return registry.remove(name);
    }

    @Override
    public MetricSpec getMetricSpec(String metricName) {
        return metricSpecs.get(metricName);
    }

    @Override
    public void addListener(MetricRegistryListener listener) {
        // A new adapter is made on each call; removal finds it again through the adapter's
        // equality.
        registry.addListener(new ListenerAdapter(listener));
    }

    @Override
    public void removeListener(MetricRegistryListener listener) {
        // adapters are equal when they wrap the same listener
        registry.removeListener(new ListenerAdapter(listener));
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        // Metrics added straight to this registry get no spec.
        return registry;
    }

    /**
     * Tells a group's listener of every metric the Dropwizard registry adds or removes.
     */
    private static final class ListenerAdapter implements com.codahale.metrics.MetricRegistryListener {
        private final MetricRegistryListener listener;

        ListenerAdapter(MetricRegistryListener listener) {
            this.listener = listener;
        }

        /**
         * Every kind's callbacks collapse into the two generic listener methods, passing the name
         * and, for additions, the metric.
         */
        @Override
        public void onGaugeAdded(String name, Gauge<?> gauge) {
            listener.onMetricAdded(name, gauge);
        }

        @Override
        public void onGaugeRemoved(String name) {
            listener.onMetricRemoved(name);
        }

        @Override
        public void onCounterAdded(String name, Counter counter) {
            listener.onMetricAdded(name, counter);
        }

        @Override
        public void onCounterRemoved(String name) {
            listener.onMetricRemoved(name);
        }

        @Override
        public void onHistogramAdded(String name, Histogram histogram) {
            listener.onMetricAdded(name, histogram);
        }

        @Override
        public void onHistogramRemoved(String name) {
            listener.onMetricRemoved(name);
        }

        @Override
        public void onMeterAdded(String name, Meter meter) {
            listener.onMetricAdded(name, meter);
        }

        @Override
        public void onMeterRemoved(String name) {
            listener.onMetricRemoved(name);
        }

        @Override
        public void onTimerAdded(String name, Timer timer) {
            listener.onMetricAdded(name, timer);
        }

        @Override
        public void onTimerRemoved(String name) {
            listener.onMetricRemoved(name);
        }

        @Override
        public boolean equals(Object o) {
            // Equality follows the wrapped listener only, so two adapters around the same listener
            // match.
            return o instanceof ListenerAdapter && ((ListenerAdapter) o).listener.equals(listener);
        }

        @Override
        public int hashCode() {
            // Hashes the wrapped listener to stay consistent with equals.
            return listener.hashCode();
        }
    }
}
