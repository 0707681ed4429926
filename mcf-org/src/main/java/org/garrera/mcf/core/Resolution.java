/*
 * Fixed set of reporting periods in seconds, returned by MetricGroup.getResolution; the private
 * constructor allows no other instances.
 */
package org.garrera.mcf.core;

public final class Resolution {
    private final int period;
    final public static Resolution FIVE_SECONDS = new Resolution(5);
    final public static Resolution TEN_SECONDS = new Resolution(10);
    final public static Resolution THIRTY_SECONDS = new Resolution(30);
    final public static Resolution ONE_MINUTE = new Resolution(60);
    /**
     * 60 * 5 gives 300 seconds, matching the other minute and hour values.
     */
    final public static Resolution FIVE_MINUTES = new Resolution(60 * 5);
    final public static Resolution TEN_MINUTES = new Resolution(60 * 10);
    final public static Resolution THIRTY_MINUTES = new Resolution(60 * 30);
    final public static Resolution ONE_HOUR = new Resolution(60 * 60);

    private Resolution(int period) {
        this.period = period;
    }

    public int getValue() {
        return period;
    }

    /**
     * Builds a new array on each call, in increasing period order, so callers can't alter the
     * shared set.
     */
    public static Resolution[] values() {
        return new Resolution[] { FIVE_SECONDS, TEN_SECONDS, THIRTY_SECONDS, ONE_MINUTE, FIVE_MINUTES, TEN_MINUTES, THIRTY_MINUTES, ONE_HOUR };
    }
}
