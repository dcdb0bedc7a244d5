/*
 * Stand-in for the logger factory of the ai.ipu basic package: hands every message on to
 * java.util.logging, debug at FINE and error at SEVERE.
 */
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.log(Level.SEVERE, message, e);
            }
        };
    }
}
