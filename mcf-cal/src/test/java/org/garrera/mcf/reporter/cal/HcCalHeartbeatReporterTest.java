/*
 * Checks that transmitData prints a group's sample as one heartbeat line on standard output and
 * reports success.
 */
package org.garrera.mcf.reporter.cal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.garrera.mcf.core.MetricGroup;
import org.garrera.mcf.core.Resolution;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class HcCalHeartbeatReporterTest {

    @Test
    public void transmitSendsSampleAsHeartbeat() {
        // Anonymous group with no dimensions; no registry factory is installed because the test
        // uses no metrics.
        MetricGroup group = new MetricGroup("web", "orders") {
            @Override
            public Resolution getResolution() {
                return Resolution.FIVE_SECONDS;
            }

            @Override
            public boolean preReport() {
                return true;
            }

            @Override
            public void postReport() {
            }
        };
        HcCalHeartbeatReporter reporter = new HcCalHeartbeatReporter("cal");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The autoflushing stream holds the printed line in memory before the assertion below
        // reads it.
        System.setOut(new PrintStream(out, true));
        try {
            assertTrue(reporter.transmitData(group, "{hits=3}"));
        } finally {
            // Restored in the finally block so a failed assertion leaves standard output working
            // for later tests.
            System.setOut(stdout);
            // Takes the group out of the static index so each run starts without it.
            MetricGroup.removeMetricGroup(group);
        }
        // The group's domain becomes type, its name becomes name, and the data string is passed
        // through unchanged, followed by println's line separator.
        assertEquals("heartbeat type=web name=orders status=0 data={hits=3}" + System.lineSeparator(), out.toString());
    }
}
