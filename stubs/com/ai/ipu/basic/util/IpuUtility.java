/*
 * Stand-in for the error helper of the ai.ipu basic package: error always throws, unchecked.
 */
package com.ai.ipu.basic.util;

public class IpuUtility {

    public static void error(String message) {
        throw new RuntimeException(message);
    }

    public static void error(Exception e) {
        throw new RuntimeException(e.getMessage(), e);
    }
}
