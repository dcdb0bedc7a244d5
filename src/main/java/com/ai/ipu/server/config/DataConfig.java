/*
 * Looks up the attributes of each data action in server-data.xml, which is loaded once when the
 * class loads: the bean class and method to call, an optional error method, and the encrypt and
 * verify flags. Each getter returns null or false when the action or the attribute is absent.
 */
package com.ai.ipu.server.config;

import java.util.Map;

/**
 * 数据接口配置, 读取server-data.xml<br>
 * 每个接口为 &lt;action name="..." class="..." method="..."/&gt;, 可选 errorMethod, encrypt="true",
 * verify="true".
 */
public class DataConfig {

    private static final String CONFIG_FILE = "server-data.xml";

    private static final Map<String, Map<String, String>> actions = MobileConfig.load(CONFIG_FILE);

    public static String getClass(String dataAction) {
        return MobileConfig.getAttribute(actions, dataAction, "class");
    }

    public static String getMethod(String dataAction) {
        return MobileConfig.getAttribute(actions, dataAction, "method");
    }

    public static String getErrorMethod(String dataAction) {
        return MobileConfig.getAttribute(actions, dataAction, "errorMethod");
    }

    /**
     * 接口数据是否加密传输
     */
    public static boolean isEncrypt(String dataAction) {
        // A flag counts only when its attribute is exactly the lower-case string true, and the
        // same holds for isVerify.
        return "true".equals(MobileConfig.getAttribute(actions, dataAction, "encrypt"));
    }

    /**
     * 接口是否校验会话
     */
    public static boolean isVerify(String dataAction) {
        return "true".equals(MobileConfig.getAttribute(actions, dataAction, "verify"));
    }
}
