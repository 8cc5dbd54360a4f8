/*
 * Concrete, non-generic builder for string payloads that closes the self-type parameter on itself.
 */
package com.apptimize;

public class StringPayloadSpec extends StringPayloadBuilder<StringPayloadSpec> {
    public StringPayloadSpec(PayloadType type) {
        super(type);
    }
}
