package org.garrera.mcf.core;

import com.ebay.raptor.mcf.api.reporter.IMetricReporterFactory;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all heartbeat reporters.
 * No additional resources are required unless implemented by the end user.
 */
public abstract class AbstractHeartbeatReporter<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHeartbeatReporter.class);
    /**
     * Keyed by spec, so a later group with an equal spec is ignored by add rather than replacing
     * the first one.
     */
    private final ConcurrentMap<MetricGroupSpec, MetricGroup> metricGroups = new ConcurrentHashMap<>();
    private final String reportName;
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private IMetricReporterFactory reporterFactory;

    /**
     * Null names are rejected because add compares reporter names with equals.
     */
    protected AbstractHeartbeatReporter(String reportName) {
        if (reportName == null) {
            throw new IllegalArgumentException("Report name can't be null");
        }
        this.reportName = reportName;
    }

    /**
     * Stops this reporter once and tells the reporter factory, if one is set.
     */
    public void stop() {
        // compareAndSet lets only the first call notify the factory; a factory set after that
        // first call is never told.
        if (stopped.compareAndSet(false, true) && reporterFactory != null) {
            reporterFactory.stopReporter(this);
        }
    }

    public boolean isStopped() {
        return stopped.get();
    }

    public String getName() {
        return reportName;
    }

    /**
     * Returns an umodifiable view of the registered MetricGroups.
     *
     * @return Umodifiable view of the registered MetricGroups.
     */
    public Map<MetricGroupSpec, MetricGroup> getMetricGroups() {
        return Collections.unmodifiableMap(this.metricGroups);
    }

    /**
     * Registers a MetricGroup to this reporter.
     *
     * @param group MetricGroup to be added.
     */
    public void add(MetricGroup group) {
        if (group == null) {
            return;
        }
        // A group bound to a reporter of another name is rejected; one bound to a reporter with
        // the same name may be added again.
        AbstractHeartbeatReporter<?> reporter = group.getReporter();
        if (reporter != null && !reporter.reportName.equals(reportName)) {
            throw new IllegalArgumentException("Metric Group already registered at a report=>" + reporter.getClass().getName() + "(NAME=" +
                    reporter.reportName);
        }
        // registerMetricGroup and setReporter run only when this spec was not yet held, so a
        // repeat add does nothing.
        final MetricGroup metricGroup = this.metricGroups.putIfAbsent(group.getMetricGroupSpec(), group);
        if (metricGroup == null) {
            registerMetricGroup(group);
            group.setReporter(this);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Added metric group {} to reporter {}", group.getMetricGroupSpec(), reportName);
            }
        }
    }

    /**
     * Removes a MetricGroup from this reporter.
     *
     * @param group MetricGroup to be removed.
     */
    public void remove(MetricGroup group) {
        // The group's reporter is cleared even when its spec was not held by this reporter.
        group.setReporter(null);
        final boolean removed = this.metricGroups.remove(group.getMetricGroupSpec(), group);
        if (removed && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Removed metric group {} from reporter {}", group.getMetricGroupSpec(), reportName);
        }
    }


    /**
     * This method is invoked every time a metric group is added to the reporter.
     * Allows user to preprocess metric groups and register them with third party services.
     *
     * @param group MetricGroup being registered.
     */
    protected abstract void registerMetricGroup(MetricGroup group);

    /**
     * This method transport metric data to the third party service.
     *
     * @param group MetricGroup being processed.
     * @param data  metric data to be sent.
     * @return true if the data was succesfully sent to the third party service.
     */
    protected abstract boolean transmitData(final MetricGroup group, final T data);

    /**
     * Collects all metric data from the underlying MetricRegistry.
     *
     * @param group to be processed.
     * @return the collected metric data.
     */
    protected abstract T collectSamples(final MetricGroup group);

    public void setReporterFactory(IMetricReporterFactory reporterFactory) {
        this.reporterFactory = reporterFactory;
    }
}
