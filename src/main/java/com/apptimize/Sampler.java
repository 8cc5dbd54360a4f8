/*
 * One method, sample, returns an untyped object for the caller to interpret.
 */
package com.apptimize;

/**
 * Gives the current sample of app components used when evaluating conditions.
 */
public interface Sampler {
    Object sample();
}
