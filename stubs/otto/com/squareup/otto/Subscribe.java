/*
 * Stand-in for Otto's @Subscribe (com.squareup.otto), which no registry serves.
 * Marks a public one-argument method that Bus calls for each posted event its parameter accepts.
 */
package com.squareup.otto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
