package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.reporter.IMetricReporterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts heartbeat reporters and runs their reporting cycle: every period of each Resolution, the
 * reporter's groups of that resolution are sampled and their data transmitted.
 */
public class MetricReporterFactory implements IMetricReporterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricReporterFactory.class);

    /**
     * All reporters' tasks share this one daemon thread, so a slow group delays every other cycle.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "metric-reporter");
        thread.setDaemon(true);
        return thread;
    });
    private final ConcurrentMap<String, AbstractHeartbeatReporter<?>> reporters = new ConcurrentHashMap<>();
    private final ConcurrentMap<AbstractHeartbeatReporter<?>, List<ScheduledFuture<?>>> tasks = new ConcurrentHashMap<>();

    /**
     * Keeps the reporter under its name and schedules one task for each Resolution.
     */
    public void startReporter(AbstractHeartbeatReporter<?> reporter) {
        // A later reporter of the same name replaces this entry; the earlier one's tasks stay,
        // keyed by the reporter itself.
        reporters.put(reporter.getName(), reporter);
        reporter.setReporterFactory(this);
        List<ScheduledFuture<?>> futures = new ArrayList<>();
        for (Resolution resolution : Resolution.values()) {
            // The first run comes one full period after the start; getValue() is taken as seconds.
            futures.add(executor.scheduleAtFixedRate(() -> report(reporter, resolution),
                    resolution.getValue(), resolution.getValue(), TimeUnit.SECONDS));
        }
        tasks.put(reporter, futures);
    }

    /**
     * Groups are read anew on each run, so groups added after startReporter are picked up.
     */
    private static <T> void report(AbstractHeartbeatReporter<T> reporter, Resolution resolution) {
        for (MetricGroup group : reporter.getMetricGroups().values()) {
            if (group.getResolution() != resolution) {
                continue;
            }
            // a group that fails is logged, so that it stops neither this task nor the other groups
            try {
                if (group.preReport() && !reporter.transmitData(group, reporter.collectSamples(group))) {
                    LOGGER.warn("Reporter {} failed to transmit metric group {}", reporter.getName(), group.getMetricGroupSpec());
                }
                // Runs even when preReport declined or the transmit failed; only an exception
                // skips it.
                group.postReport();
            } catch (RuntimeException e) {
                LOGGER.error("Reporter {} failed to report metric group {}", reporter.getName(), group.getMetricGroupSpec(), e);
            }
        }
    }

    /**
     * Stops the reporter of that name through its stop(), which calls back here.
     */
    @Override
    public void stopReporter(String reportName) {
        AbstractHeartbeatReporter<?> reporter = reporters.get(reportName);
        if (reporter != null) {
            reporter.stop();
        }
    }

    @Override
    public void stopReporter(AbstractHeartbeatReporter<?> reporter) {
        // Drops the name only while it still maps to this reporter, so a successor under that name
        // stays.
        reporters.remove(reporter.getName(), reporter);
        List<ScheduledFuture<?>> futures = tasks.remove(reporter);
        if (futures != null) {
            for (ScheduledFuture<?> future : futures) {
                // false lets a run in progress finish; no further run starts.
                future.cancel(false);
            }
        }
    }

    @Override
    public AbstractHeartbeatReporter<?> getReporter(String reportName) {
        return reporters.get(reportName);
    }
}
