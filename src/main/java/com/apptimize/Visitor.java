/*
 * One visit overload per configuration type, each returning a boolean to its caller.
 */
package com.apptimize;

public interface Visitor {
    boolean visit(ServerConfig parser);

    boolean visit(Variant variant);

    boolean visit(Group group);

    boolean visit(Event event);

    boolean visit(TestVariant testVariant);

    boolean visit(Element element);

    boolean visit(Style style);

    boolean visit(Marker marker);
}
