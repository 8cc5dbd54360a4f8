/*
 * Concrete list payload builder that fixes the self type to itself.
 */
package com.apptimize;

public class ListPayloadSpec extends ListPayloadBuilder<ListPayloadSpec> {
    public ListPayloadSpec(PayloadType type) {
        super(type);
    }
}
