/*
 * Sends each metric sample as a CAL heartbeat keyed by the group's domain and name, by way of the
 * stream reporter's transmit hook.
 */
package org.garrera.mcf.reporter.cal;

import com.ebay.kernel.calwrapper.CalHeartbeatFactory;

import org.garrera.mcf.core.MetricGroup;
import org.garrera.mcf.reporter.StreamHeartbeatReporter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class HcCalHeartbeatReporter extends StreamHeartbeatReporter {
    private final static Logger LOG = LoggerFactory.getLogger(HcCalHeartbeatReporter.class);

    /**
     * 
     * @param name REPORTER name, *not the CAL HEARRBEAT name*
     */
    public HcCalHeartbeatReporter(final String name) {
        // The suffix is added to the given name, so "app" becomes "app-HcCalHeartbeatReporter".
        super(name + "-HcCalHeartbeatReporter");
        if (LOG.isInfoEnabled()) {
            LOG.info("HcCalHeartbeatReporter instantiated with name : " + name + "-HcCalHeartbeatReporter");
        }
    }

    @Override
    protected boolean transmitData(
            final MetricGroup group,
            final String sample) {
        // The heartbeat is completed as soon as it is created.
        CalHeartbeatFactory.create(group.getDomain(), group.getName(), "0", sample).completed();
        // Returns true whenever the call above does not throw.
        return true;
    }
}
