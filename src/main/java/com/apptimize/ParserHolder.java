/*
 * Mutable holder pairing a ValueParser and a CacheEntryHandler for the same type T.
 */
package com.apptimize;

class ParserHolder<T> {
    CacheEntryHandler<T> handler;
    ValueParser<T> parser;
}
