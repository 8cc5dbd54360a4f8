/*
 * Condition node interface exposing lists of targeting conditions and force conditions.
 */
package com.apptimize;

import java.util.List;

// A tree node that carries targeting conditions
public interface Candidate extends ConditionNode {
    List<Condition> getConditions();

    List<Condition> getForceConditions();
}
