/*
 * A single accessor returning the entity's id as a String.
 */
package com.apptimize;

// Something that carries an id, comparable with ErrorReporter's default id.
interface IdentifiedEntity {
    String getId();
}
