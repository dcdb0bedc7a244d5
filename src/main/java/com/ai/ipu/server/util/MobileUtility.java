/*
 * Every error overload builds and throws MobileServerException, so code after such a call never
 * runs, as in ExampleBean's login check.
 */
package com.ai.ipu.server.util;

/**
 * 服务端工具类, error方法总是抛出MobileServerException
 */
public class MobileUtility {

    public static void error(String message) {
        throw new MobileServerException(message);
    }

    public static void error(String message, String code) {
        throw new MobileServerException(message, code);
    }

    public static void error(String message, Throwable e) {
        throw new MobileServerException(message, e);
    }

    /**
     * MobileServerException原样抛出, 其余异常包装后抛出
     */
    public static void error(Throwable e) {
        if (e instanceof MobileServerException) {
            throw (MobileServerException) e;
        }
        // Any other throwable is wrapped with its message and code -1, e.g. an
        // IllegalStateException with message x becomes a MobileServerException with message x
        // whose cause is the original.
        throw new MobileServerException(e.getMessage(), e);
    }

    /**
     * 获取最底层的异常
     */
    public static Throwable getBottomException(Throwable e) {
        // The self-cause check stops at a throwable whose cause is itself.
        while (e.getCause() != null && e.getCause() != e) {
            e = e.getCause();
        }
        return e;
    }
}
