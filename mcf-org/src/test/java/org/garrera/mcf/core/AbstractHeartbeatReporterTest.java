/*
 * Checks two AbstractHeartbeatReporter rules, using StreamHeartbeatReporter as the concrete class.
 * A group is bound to one reporter at a time, and adding it again to the same reporter changes
 * nothing. Stopping twice tells the reporter factory only once.
 */
package org.garrera.mcf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ebay.raptor.mcf.api.reporter.IMetricReporterFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.garrera.mcf.reporter.StreamHeartbeatReporter;
import org.junit.After;
import org.junit.Test;

public class AbstractHeartbeatReporterTest {

    /**
     * No registry factory is installed here; the tests use no metrics.
     */
    private final TestMetricGroup group = new TestMetricGroup("member");

    @After
    public void removeGroup() {
        // Removing the group after each test means every test starts without it in the static
        // index.
        MetricGroup.removeMetricGroup(group);
    }

    @Test
    public void addBindsGroupAndRefusesOneBoundToAnotherName() {
        StreamHeartbeatReporter reporter = new StreamHeartbeatReporter("first");
        reporter.add(group);
        // The second add by the same reporter leaves one entry, as the map equality below shows.
        reporter.add(group);

        assertSame(reporter, group.getReporter());
        assertEquals(Collections.singletonMap(group.getMetricGroupSpec(), group), reporter.getMetricGroups());
        // A reporter under another name may not take a group that is already bound.
        assertThrows(IllegalArgumentException.class, () -> new StreamHeartbeatReporter("second").add(group));

        // Removal unbinds both sides: the group forgets the reporter and the reporter's map
        // empties.
        reporter.remove(group);
        assertNull(group.getReporter());
        assertTrue(reporter.getMetricGroups().isEmpty());
    }

    @Test
    public void stopRunsOnceAndTellsReporterFactory() {
        List<AbstractHeartbeatReporter<?>> stopped = new ArrayList<>();
        StreamHeartbeatReporter reporter = new StreamHeartbeatReporter("stopped");
        // The stub records only what stopReporter(reporter) receives; the reporter is never
        // started, so the callback is all that is checked.
        reporter.setReporterFactory(new IMetricReporterFactory() {
            @Override
            public void stopReporter(String metricGroupName) {
            }

            @Override
            public void stopReporter(AbstractHeartbeatReporter<?> stoppedReporter) {
                stopped.add(stoppedReporter);
            }

            @Override
            public AbstractHeartbeatReporter<?> getReporter(String reportName) {
                return null;
            }
        });
        reporter.stop();
        // The second stop must not call back again, so the list holds exactly one entry.
        reporter.stop();

        assertTrue(reporter.isStopped());
        assertEquals(Collections.singletonList(reporter), stopped);
    }
}
