/*
 * Plain holder of view class, sibling position and name; ExperimentRule reads the class name from
 * it, so viewClass must be non-null.
 */
package com.apptimize;

// Parts of a view descriptor: view class, position among siblings, and name
public class ExperimentBuilder {
    final Class<?> viewClass;
    final Integer position;
    final String name;

    public ExperimentBuilder(Class<?> viewClass, Integer position, String name) {
        this.viewClass = viewClass;
        this.position = position;
        this.name = name;
    }
}
