/*
 * Resolves the real root path of the servlet context and ensures it ends with a separator, so
 * callers can append relative paths directly, e.g. /srv/app becomes /srv/app/ on Unix.
 */
package com.ai.ipu.server.util;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

/**
 * Servlet工具类
 */
public class ServletUtil {

    /**
     * 获取服务根目录在磁盘上的路径, 以路径分隔符结尾
     */
    public static String getServerBasicPath(HttpServletRequest request) {
        String path = request.getServletContext().getRealPath("/");
        return path.endsWith(File.separator) ? path : path + File.separator;
    }
}
