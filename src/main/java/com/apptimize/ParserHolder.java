package com.apptimize;

class ParserHolder<T> {
    private CacheKey<T> parser;
    private ValueParser<T> converter;

    private ParserHolder() {}

    ParserHolder(JsonObjectParser ignored) {
        this();
    }

    static ValueParser _access$202(ParserHolder holder, ValueParser converter) {
        holder.converter = converter;
        return converter;
    }

    static CacheKey _access$302(ParserHolder holder, CacheKey parser) {
        holder.parser = parser;
        return parser;
    }

    static CacheKey _access$300(ParserHolder holder) {
        return holder.parser;
    }

    static ValueParser _access$200(ParserHolder holder) {
        return holder.converter;
    }
}
