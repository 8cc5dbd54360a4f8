/*
 * Gives each component a name, computed once per instance by LogWriter.tagFor while the object is
 * constructed.
 */
package com.apptimize;

public abstract class NamedComponent implements ActivityHandler {

    public String getName() { return name; }

    String name = LogWriter.tagFor(this);
}
