/*
 * Chained visitor that computes the user's bucket once, in the constructor, from a SHA-1 digest of
 * appKey:userId. A null userId is first replaced by Identity.getId().
 */
package com.apptimize;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Walks the config tree with the user placed in a bucket [0, BUCKETS) by app key and user id (the install id while
// no customer user id is set); the allocation
// ranges (Group nodes) above the tests compare against it
public class BucketState extends ChainedHandler {
    static final int BUCKETS = 1000;

    private final String appKey;
    private final String userId;
    long bucket;

    public BucketState(String appKey, String userId, Visitor next) {
        super(next);
        this.appKey = appKey;
        this.userId = userId != null ? userId : Identity.getId();
        this.bucket = bucketFor();
    }

    private long bucketFor() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest((appKey + ":" + userId).getBytes(StandardCharsets.UTF_8));
            // The first four digest bytes form an unsigned big-endian number from 0 to 2^32-1. If
            // they are 00 00 03 E9, the value is 1001 and the bucket is 1001 % 1000 = 1.
            long value = ((hash[0] & 0xffL) << 24) | ((hash[1] & 0xffL) << 16) | ((hash[2] & 0xffL) << 8) | (hash[3] & 0xffL);
            return value % BUCKETS;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
