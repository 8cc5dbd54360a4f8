package com.apptimize;

class ParserHolder<T> {
    private CacheEntryHandler<T> parser;
    private ValueParser<T> converter;

    private ParserHolder() {}

    ParserHolder(JsonObjectParser ignored) {
        this();
    }

    static ValueParser _access$202(ParserHolder holder, ValueParser converter) {
        holder.converter = converter;
        return converter;
    }

    static CacheEntryHandler _access$302(ParserHolder holder, CacheEntryHandler parser) {
        holder.parser = parser;
        return parser;
    }

    static CacheEntryHandler _access$300(ParserHolder holder) {
        return holder.parser;
    }

    static ValueParser _access$200(ParserHolder holder) {
        return holder.converter;
    }
}
