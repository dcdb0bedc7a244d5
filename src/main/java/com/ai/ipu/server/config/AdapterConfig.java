/*
 * Answers three questions for a data action: whether it has an adapter entry, whether its switch
 * is on, and what its default text is. All three come from server-adapter.xml, which is read once
 * when the class loads.
 */
package com.ai.ipu.server.config;

import java.util.Map;

/**
 * 接口适配配置, 读取server-adapter.xml<br>
 * 每个接口为 &lt;adapter name="..." switch="true|false" default='JSON'/&gt;, 开关关闭时返回default而不调用接口.
 */
public class AdapterConfig {

    private static final String CONFIG_FILE = "server-adapter.xml";

    private static final Map<String, Map<String, String>> adapters = MobileConfig.load(CONFIG_FILE);

    public static boolean isExist(String dataAction) {
        return adapters.containsKey(dataAction);
    }

    public static boolean isSwitch(String dataAction) {
        // Only the exact string true counts as on, so a missing entry, a missing attribute or the
        // value TRUE all read as off.
        return "true".equals(MobileConfig.getAttribute(adapters, dataAction, "switch"));
    }

    public static String getDefault(String dataAction) {
        return MobileConfig.getAttribute(adapters, dataAction, "default");
    }
}
