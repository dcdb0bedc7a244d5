/*
 * Renders one Beetl template per instance. The first construction creates the shared
 * GroupTemplate, which loads files from the web resource path in ServletManager.encode. Each
 * construction then fetches its named template, and bind sets the context map on it and writes the
 * output.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.ReThrowConsoleErrorHandler;
import org.beetl.core.Template;
import org.beetl.core.resource.FileResourceLoader;

import java.io.Writer;
import java.util.Map;

/**
 * beetl模板引擎, 模板文件相对于web根目录
 */
public class BeetlTemplateEngine implements ITemplateEngine {

    // 模板组缓存已编译的模板, 所有请求共用
    private static GroupTemplate groupTemplate;

    private final Template template;

    public BeetlTemplateEngine(String templateFile) throws Exception {
        // Every construction takes the class lock, and the check happens inside it, so concurrent
        // first constructions build only one GroupTemplate.
        synchronized (BeetlTemplateEngine.class) {
            if (groupTemplate == null) {
                FileResourceLoader loader = new FileResourceLoader(ServletManager.getWebResourcePath(), ServletManager.encode);
                groupTemplate = new GroupTemplate(loader, Configuration.defaultConfiguration());
                // 渲染异常抛给调用方, 由异常处理统一返回
                groupTemplate.setErrorHandler(new ReThrowConsoleErrorHandler());
            }
        }
        // Fetched outside the lock. The root path stays whatever the construction that created the
        // group used.
        template = groupTemplate.getTemplate(templateFile);
    }

    @Override
    public void bind(Writer writer, Map<String, Object> context) throws Exception {
        template.binding(context);
        template.renderTo(writer);
        // Flushes the rendered text to the writer's target; the writer itself is left open.
        writer.flush();
    }
}
