package com.apptimize;

// A configuration pushed by the dashboard could not be used.
class ConfigException extends Exception {
    ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
