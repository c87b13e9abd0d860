package com.jalbenia.im.core;

/**
 * How much the SDK logs: DEBUG logs everything through Lo, NOTHING keeps it quiet.
 */
public enum LogLevel {
    NOTHING, DEBUG
}
