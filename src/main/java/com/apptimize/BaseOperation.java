/*
 * Abstract variant operation with a trigger and command fixed at construction; subclasses supply
 * its type name and how JSON details apply.
 */
package com.apptimize;

import org.json.JSONObject;

// An operation of a variant; visited as an Element
public abstract class BaseOperation implements Element {
    protected final Trigger trigger;
    protected final Command command;

    protected BaseOperation(Trigger trigger, Command command) {
        this.trigger = trigger;
        this.command = command;
    }

    protected abstract void applyDetails(JSONObject details);

    public abstract String getType();
}
