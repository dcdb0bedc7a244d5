/*
 * Parses the framework's XML config files and answers lookups on them. load turns a classpath file
 * into an ordered map from each element's name attribute to all of that element's attributes, and
 * getAttribute reads one attribute out of such a map. The sibling config classes apply both to
 * their own files, while this class applies them to server-config.xml for plain values and for the
 * visible subset.
 */
package com.ai.ipu.server.config;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 全局配置, 读取server-config.xml<br>
 * 每项为 &lt;config name="..." value="..."/&gt;, 带 visible="true" 的项会通过getVisible暴露给页面模板.
 */
public class MobileConfig {

    private static final String CONFIG_FILE = "server-config.xml";

    /**
     * Loaded during class initialization, so a malformed file makes the first use of this class
     * fail with an initialization error.
     */
    private static final Map<String, Map<String, String>> configs = load(CONFIG_FILE);

    /**
     * 获取配置值, 没有配置时返回null
     */
    public static String getValue(String name) {
        return getAttribute(configs, name, "value");
    }

    /**
     * 获取配置值, 没有配置时返回默认值
     */
    public static String getValue(String name, String defaultValue) {
        String value = getValue(name);
        // Only a missing value falls back to the default; an empty string value is returned as it
        // is.
        return value == null ? defaultValue : value;
    }

    /**
     * 获取页面可见的配置, 每次返回新的Map, 调用方可以修改
     */
    public static Map<String, Object> getVisible() {
        Map<String, Object> visible = new HashMap<String, Object>();
        for (Map<String, String> config : configs.values()) {
            // Only items with visible set exactly to true are included, keyed by their name
            // attribute.
            if ("true".equals(config.get("visible"))) {
                visible.put(config.get("name"), config.get("value"));
            }
        }
        return visible;
    }

    /**
     * 读取类路径上的配置文件: 根节点下的每个元素以其name属性为键, 值为该元素全部属性; 同名的后者覆盖前者.
     * 文件不存在时返回空Map.
     */
    static Map<String, Map<String, String>> load(String fileName) {
        Map<String, Map<String, String>> elements = new LinkedHashMap<String, Map<String, String>>();
        // The file is looked up through the class loader, so fileName is relative to the classpath
        // root and takes no leading slash.
        try (InputStream in = MobileConfig.class.getClassLoader().getResourceAsStream(fileName)) {
            if (in == null) {
                return elements;
            }
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Text and comment nodes between the elements are skipped. Only direct children of
                // the root are read, so nested elements are ignored.
                if (nodes.item(i) instanceof Element) {
                    NamedNodeMap attributes = nodes.item(i).getAttributes();
                    Map<String, String> element = new LinkedHashMap<String, String>();
                    for (int j = 0; j < attributes.getLength(); j++) {
                        Node attribute = attributes.item(j);
                        element.put(attribute.getNodeName(), attribute.getNodeValue());
                    }
                    // An element without a name attribute is stored under the null key. A later
                    // element with the same name replaces the earlier one but keeps the earlier
                    // one's place in the order.
                    elements.put(element.get("name"), element);
                }
            }
        } catch (Exception e) {
            // Parsing and reading failures become an unchecked exception that names the file.
            throw new IllegalStateException("配置文件读取异常:" + fileName, e);
        }
        return elements;
    }

    /**
     * 取name元素的attribute属性, 元素不存在时返回null
     */
    static String getAttribute(Map<String, Map<String, String>> elements, String name, String attribute) {
        Map<String, String> element = elements.get(name);
        return element == null ? null : element.get(attribute);
    }
}
