/*
 * Stand-in for the logging library of the ai.ipu basic package, which cannot be had here: only the
 * members this project calls.
 */
package com.ai.ipu.basic.log;

public interface ILogger {

    void debug(String message);

    void error(String message);

    void error(String message, Throwable e);
}
