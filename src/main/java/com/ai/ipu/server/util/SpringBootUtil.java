/*
 * Supplies the fixed static/ web root used under spring-boot, given relative to the classes
 * directory.
 */
package com.ai.ipu.server.util;

/**
 * spring-boot运行环境工具类
 */
public class SpringBootUtil {

    // spring-boot的静态资源目录, 相对于classes目录
    private static final String WEB_ROOT = "static/";

    /**
     * 获取web根目录相对于classes目录的路径
     */
    public static String getWebRoot() {
        return WEB_ROOT;
    }
}
