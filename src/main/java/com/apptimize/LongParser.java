package com.apptimize;

final class LongParser implements CacheKey<Long> {
    @Override
    public Long parse(String value) {
        return Long.valueOf(value);
    }

}
