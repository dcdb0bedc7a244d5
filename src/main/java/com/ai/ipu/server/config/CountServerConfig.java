/*
 * Exposes the counter servers in server-count.xml as a map from name to address, loaded once when
 * the class loads.
 */
package com.ai.ipu.server.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 计数器服务配置, 读取server-count.xml<br>
 * 每个服务为 &lt;server name="..." address="..."/&gt;.
 */
public class CountServerConfig {

    private static final String CONFIG_FILE = "server-count.xml";

    private static final Map<String, Map<String, String>> servers = MobileConfig.load(CONFIG_FILE);

    /**
     * 服务名到地址的映射
     */
    public static Map<String, Object> getCountServerMap() {
        // Each call builds a new LinkedHashMap, which keeps the file's order and lets callers
        // change the result without touching the loaded config. A server with no address attribute
        // maps to null.
        Map<String, Object> countServers = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Map<String, String>> server : servers.entrySet()) {
            countServers.put(server.getKey(), server.getValue().get("address"));
        }
        return countServers;
    }
}
