/*
 * Tree of conditions, each tested against a Visitor and exposing its child nodes.
 */
package com.apptimize;

import java.util.List;

public interface ConditionNode {
    boolean matches(Visitor visitor);

    List<ConditionNode> getChildren();
}
