/*
 * Checks that the stream heartbeat reporter renders every metric of a group as one map-style line
 * sorted by name, and then writes that line to standard output behind a prefix. Each test installs
 * the Dropwizard registry factory and a fresh group, and afterwards removes the group and clears
 * the factory so no state carries into other tests.
 */
package org.garrera.mcf.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.garrera.mcf.core.DropwizardMetricRegistryFactory;
import org.garrera.mcf.core.MetricGroup;
import org.garrera.mcf.core.TestMetricGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StreamHeartbeatReporterTest {

    private MetricGroup group;

    @Before
    public void createGroup() {
        MetricGroup.setMetricRegistryFactory(new DropwizardMetricRegistryFactory());
        group = new TestMetricGroup("orders");
    }

    @After
    public void reset() {
        MetricGroup.removeMetricGroup(group);
        MetricGroup.setMetricRegistryFactory(null);
    }

    @Test
    public void writesOneLineOfEveryMetricInNameOrder() {
        group.<Counter>counter("hits").inc(3);
        Histogram sizes = group.histogram("sizes");
        sizes.update(1);
        sizes.update(2);
        group.<Meter>meter("requests").mark(5);
        group.<Timer>timer("latency").update(7, TimeUnit.NANOSECONDS);
        StreamHeartbeatReporter reporter = new StreamHeartbeatReporter("stream");

        String line = reporter.collectSamples(group);
        // The meter's meanRate depends on elapsed time, so only the text around it is matched; one
        // 7-nanosecond timer update gives min, mean and max of 7.
        assertTrue(line, line.startsWith("{hits=3, latency={count=1, min=7, mean=7.0, max=7}, requests={count=5, meanRate="));
        // Sizes 1 and 2 give mean (1+2)/2 = 1.5.
        assertTrue(line, line.endsWith("}, sizes={count=2, min=1, mean=1.5, max=2}}"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush pushes the printed line into the buffer before it is compared.
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(reporter.transmitData(group, line));
        } finally {
            // Restoring in finally keeps a failed assertion from leaving standard output
            // redirected.
            System.setOut(stdout);
        }
        assertEquals("test.orders.{} " + line + System.lineSeparator(), out.toString());
    }
}
