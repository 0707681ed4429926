/*
 * Exercises MetricGroup with the Dropwizard registry: the static index keyed by domain, name and
 * dimensions, spec validation, registry swaps, the metric helpers, and listeners. A factory is
 * installed before each test and cleared after it. Groups made through group() are removed after
 * each test.
 */
package org.garrera.mcf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.ebay.raptor.mcf.api.core.MetricRegistryListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.garrera.mcf.reporter.StreamHeartbeatReporter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MetricGroupTest {

    /**
     * Groups to remove after the test, so later tests can build the same domain and name again.
     */
    private final List<MetricGroup> groups = new ArrayList<>();

    @Before
    public void installFactory() {
        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
    }

    @After
    public void reset() {
        for (MetricGroup group : groups) {
            MetricGroup.removeMetricGroup(group);
        }
        // Set to null so the next test starts with no factory until its setup installs one.
        MetricGroup.setMetricRegistryFactory(null);
    }

    private TestMetricGroup group(String name) {
        TestMetricGroup group = new TestMetricGroup(name);
        groups.add(group);
        return group;
    }

    @Test
    public void groupIsIndexedUntilRemovedWithItsMetricsAndReporter() {
        // The host=a dimension becomes part of the group's identity in the index.
        SortedMap<String, String> dimensions = new TreeMap<>(Collections.singletonMap("host", "a"));
        MetricGroup group = new TestMetricGroup("indexed", dimensions);
        // Added by hand because it is built with dimensions rather than through group().
        groups.add(group);
        group.counter("hits");
        StreamHeartbeatReporter reporter = new StreamHeartbeatReporter("stream");
        reporter.add(group);

        assertSame(group, MetricGroup.getMetricGroup("test", "indexed", dimensions));
        // Lookup needs the same dimensions; null dimensions name a different group, which does not
        // exist.
        assertNull(MetricGroup.getMetricGroup("test", "indexed", null));
        // Removing by key also drops the group's metrics and unbinds its reporter, as the asserts
        // below show.
        assertTrue(MetricGroup.removeMetricGroup("test", "indexed", dimensions));
        assertNull(MetricGroup.getMetricGroup(group.getMetricGroupSpec()));
        assertNull(group.getReporter());
        assertTrue(reporter.getMetricGroups().isEmpty());
        assertTrue(group.getNames().isEmpty());
        // A second removal finds nothing and answers false.
        assertFalse(MetricGroup.removeMetricGroup(group));
    }

    @Test
    public void specRejectsBlankDomainNameOrDimensionValue() {
        // A domain of only spaces counts as blank, like the null name and the empty dimension
        // value below.
        assertThrows(IllegalArgumentException.class, () -> new MetricGroupSpec(" ", "name", null));
        assertThrows(IllegalArgumentException.class, () -> new MetricGroupSpec("domain", null, null));
        assertThrows(IllegalArgumentException.class,
                () -> new MetricGroupSpec("domain", "name", new TreeMap<>(Collections.singletonMap("host", ""))));
    }

    @Test
    public void groupBuiltBeforeFactoryGetsRealRegistry() {
        MetricGroup.setMetricRegistryFactory(null);
        TestMetricGroup group = group("early");
        // With no factory, the helper yields null instead of a metric.
        assertNull(group.counter("hits"));

        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
        // Installing a factory reaches groups that already exist, so the same group now gets a
        // real Counter.
        assertTrue(group.counter("hits") instanceof Counter);
    }

    @Test
    public void groupBuiltWhileFactoryIsSetGetsRealRegistry() throws Exception {
        MetricGroup.setMetricRegistryFactory(null);
        group("first");
        group("second");
        List<TestMetricGroup> built = Collections.synchronizedList(new ArrayList<>());
        // This thread builds a group while the factory swap is still running.
        Thread builder = new Thread(() -> built.add(group("concurrent")));
        // the swap's first create starts a group being built on another thread
        MetricGroup.setMetricRegistryFactory(metricGroup -> {
            // Only the first create call starts the builder; join(1000) caps the wait at one
            // second so a builder blocked by the swap cannot hang it.
            if (builder.getState() == Thread.State.NEW) {
                builder.start();
                try {
                    builder.join(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the catch cleared.
                    Thread.currentThread().interrupt();
                }
            }
            return new DropwizardMetricRegistryFactory().create(metricGroup);
        });
        // Waits without limit so the list below holds the built group.
        builder.join();

        // The group built during the swap must end with a real registry, not the one from the null
        // factory.
        assertTrue(built.get(0).counter("hits") instanceof Counter);
    }

    @Test
    public void helpersCreateRealMetricsThatReadBackByTypeAndName() {
        TestMetricGroup group = group("metrics");
        Counter counter = group.counter("hits");
        Histogram histogram = group.histogram("sizes");
        Meter meter = group.meter("requests");
        Timer timer = group.timer("latency");

        // Asking again by name returns the same instance, not a new counter.
        assertSame(counter, group.counter("hits"));
        assertSame(counter, group.getCounters().get("hits"));
        assertSame(histogram, group.getHistograms().get("sizes"));
        assertSame(meter, group.getMeters().get("requests"));
        assertSame(timer, group.getTimers().get("latency"));
        assertSame(timer, group.getMetrics().get("latency"));
        // Names come back in sorted order, not in creation order.
        assertEquals(Arrays.asList("hits", "latency", "requests", "sizes"), new ArrayList<>(group.getNames()));
        assertEquals(MetricType.HISTOGRAM, group.getMetricSpec("sizes").getMetricType());
        // The metric name joins domain, group name, dimensions and metric name; no dimensions
        // print as {}.
        assertEquals("test.metrics.{}.hits", group.getMetricSpec("hits").getMetricName());
        // A name already holding a counter cannot be reused for a meter.
        assertThrows(IllegalArgumentException.class, () -> group.meter("hits"));

        // register returns the metric it was given, which then reads back by type.
        Counter registered = group.register("errors", new Counter());
        assertSame(registered, group.getCounters().get("errors"));
        assertThrows(IllegalArgumentException.class, () -> group.register("errors", new Counter()));
        // Removal drops the metric's spec and its name together.
        assertTrue(group.remove("hits"));
        assertNull(group.getMetricSpec("hits"));
        assertFalse(group.getNames().contains("hits"));
    }

    @Test
    public void listenersHearAddedAndRemovedMetrics() {
        TestMetricGroup group = group("listened");
        List<String> heard = new ArrayList<>();
        MetricRegistryListener listener = new MetricRegistryListener() {
            @Override
            public <T> void onMetricAdded(String name, T metric) {
                heard.add("added " + name);
            }

            @Override
            public void onMetricRemoved(String name) {
                heard.add("removed " + name);
            }
        };
        // Added before the timer, so the listener hears its creation.
        group.addListener(listener);
        group.timer("latency");
        group.remove("latency");
        // After removal the listener is no longer called, so the counter added next goes unheard.
        group.removeListener(listener);
        group.counter("hits");

        assertEquals(Arrays.asList("added latency", "removed latency"), heard);
    }
}
