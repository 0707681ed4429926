package org.garrera.mcf.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.garrera.mcf.core.MetricType;

/**
 * Annotations to apply on MetricGroup methods to generate a metric (a gauge by default).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Metric {
    /**
     * Retained at runtime so it can be read by reflection; allowed only on methods.
     */
    String name() default "";
    MetricType type() default MetricType.GAUGE;
}
