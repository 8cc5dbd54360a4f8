/*
 * Single-method source of the custom attribute maps that targeting reads.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Supplies the custom attribute maps used in targeting. */
interface AttributeSource {
    List<Map<String, Object>> getAttributes();
}
