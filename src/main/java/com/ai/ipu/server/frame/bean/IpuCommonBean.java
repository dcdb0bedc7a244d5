/*
 * Business service bean whose public methods each take an IData parameter and return a result
 * built from server configuration, the security handle or the session manager. Only
 * dynamicPluginDownload reads its parameter. Every other method returns a new DataMap, while the
 * download hands back an open stream.
 */
package com.ai.ipu.server.frame.bean;

import com.ai.ipu.server.config.CountServerConfig;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.config.PageConfig;
import com.ai.ipu.server.frame.context.impl.DefaultContextData;
import com.ai.ipu.server.frame.session.ISessionManager;
import com.ai.ipu.server.frame.session.impl.AbstractSessionManager;
import com.ai.ipu.server.servlet.ServletManager;
import com.ai.ipu.server.util.MobileUtility;
import com.ai.ipu.server.util.ServletUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 通用业务Bean<br>
 *
 */
public class IpuCommonBean extends AbstractBean {
    /**
     * 获取加密客户端访问密钥<br>
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public IData getResKey(IData param) throws Exception {
        IData key = new DataMap();
        // The reply is a one-entry map with the key under KEY.
        key.put("KEY", ServletManager.getSecurityHandle().getResKey());
        return key;
    }

    /**
     * 获取版本信息<br>
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public IData getVersion(IData param) throws Exception {
        IData version = new DataMap();
        // Each setting is read with a default: an unset clientVersion is reported as "1.0",
        // isForceUpdate as "true", productMode as "false", and the three version fields as empty
        // strings.
        String clientVersion = MobileConfig.getValue("clientVersion", "1.0");
        version.put("clientVersion", clientVersion);
        String isForceUpdate = MobileConfig.getValue("isForceUpdate", "true");// 是否强制升级
        version.put("isForceUpdate", isForceUpdate);
        String productMode = MobileConfig.getValue("productMode", "false");// 是否生产模式
        version.put("productMode", productMode);

        String resourceVersion = MobileConfig.getValue("resourceVersion", "");
        version.put("resourceVersion", resourceVersion);

        String androidVersion = MobileConfig.getValue("androidVersion", "");
        version.put("androidVersion", androidVersion);

        String iOSVersion = MobileConfig.getValue("iOSVersion", "");
        version.put("iOSVersion", iOSVersion);

        return version;
    }

    /**
     * 动态插件下载<br>
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public InputStream dynamicPluginDownload(IData param) throws Exception {
        String filePath = param.getString("FILE_PATH");
        // FILE_PATH is joined to the server base path by plain concatenation, with no separator
        // added.
        filePath = ServletUtil.getServerBasicPath(ServletManager.getRequest()) + filePath;

        File file = new File(filePath);

        // 只允许下载服务根目录内的文件
        String basePath = new File(ServletUtil.getServerBasicPath(ServletManager.getRequest())).getCanonicalPath();
        // Canonical paths resolve dot segments. For example, a joined path /srv/app/../other/x
        // becomes /srv/other/x and fails the test against basePath /srv/app. The added separator
        // keeps a sibling folder such as /srv/app2 from matching.
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            MobileUtility.error("非法的文件路径:" + filePath);
        }

        // Directories and missing paths both fail this test.
        if (!file.isFile()) {
            MobileUtility.error("文件不存在:" + filePath);
        }
        // The caller receives an open stream and must close it.
        return new FileInputStream(file);
    }

    /**
     * 获取页面配置信息
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public IData getServerPage(IData param) throws Exception {
        IData result = new DataMap();

        // Every entry of the page configuration map is copied into the new result, so the reply
        // has the same keys at its top level.
        Map<String, ?> pageMap = PageConfig.getPageMap();
        Set<String> keySet = pageMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = pageMap.get(key);
            result.put(key, value);
        }
        return result;
    }

    /**
     * 获取计数器服务的地址<br>
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public IData getCountServers(IData param) throws Exception {
        IData result = new DataMap();
        Map<String, Object> countMap = CountServerConfig.getCountServerMap();
        // Unlike getServerPage, this puts the whole server map under the single key count_servers.
        result.put("count_servers", countMap);
        return result;
    }

    /**
     * 创建子context数据区<br>
     * 
     * @param param
     * @return
     * @throws Exception
     */
    public IData createSubContextData(IData param) throws Exception {
        IData result = new DataMap();

        ISessionManager sessionManager = AbstractSessionManager.getInstance();
        String sessionId = sessionManager.getSessionId();

        // Keeps its initial empty value when the session check fails and sessionManager.error
        // returns.
        String subContextId = "";

        if (sessionManager.checkSession(sessionId)) {
            // A new, empty DefaultContextData is registered as the sub-context, and its id comes
            // back from the session manager.
            subContextId = sessionManager.createSubContextData(new DefaultContextData());// 创建空数据
        } else {
            sessionManager.error("登陆超时,请重新登录");
        }

        result.put("SUB_CONTEXT_ID", subContextId);
        return result;
    }

}
