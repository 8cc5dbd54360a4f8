package com.apptimize;

// Marks a variable value that a later variant must not silently replace
public interface ConstantBinding {
}
