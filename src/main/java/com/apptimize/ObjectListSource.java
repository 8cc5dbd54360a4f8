/*
 * Supplies two lists of Condition objects, a primary one and a secondary one.
 */
package com.apptimize;

import java.util.List;

public interface ObjectListSource {
    List<Condition> getPrimary();
    List<Condition> getSecondary();
}
