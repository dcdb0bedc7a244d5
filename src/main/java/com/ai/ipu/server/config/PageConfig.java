/*
 * Serves page settings from server-page.xml. getPageMap returns the whole loaded map, getTemplate
 * gives a page's template file and fails for an unknown page, and getData gives the page's
 * optional data action.
 */
package com.ai.ipu.server.config;

import com.ai.ipu.server.util.MobileUtility;

import java.util.Map;

/**
 * 页面配置, 读取server-page.xml<br>
 * 每个页面为 &lt;page name="..." template="..." data="..."/&gt;, template为web根目录下的模板文件,
 * data为可选的数据接口.
 */
public class PageConfig {

    private static final String CONFIG_FILE = "server-page.xml";

    private static final Map<String, Map<String, String>> pages = MobileConfig.load(CONFIG_FILE);

    public static Map<String, Map<String, String>> getPageMap() {
        // Returns the loaded map itself, not a copy, so a change made by a caller affects every
        // later lookup.
        return pages;
    }

    /**
     * 获取页面模板, 页面没有配置时报错
     */
    public static String getTemplate(String pageAction) {
        if (!pages.containsKey(pageAction)) {
            // An unknown page raises MobileServerException with code -1 instead of returning null,
            // whereas getData returns null in that case.
            MobileUtility.error(pageAction + "页面配置不存在");
        }
        return MobileConfig.getAttribute(pages, pageAction, "template");
    }

    public static String getData(String pageAction) {
        return MobileConfig.getAttribute(pages, pageAction, "data");
    }
}
