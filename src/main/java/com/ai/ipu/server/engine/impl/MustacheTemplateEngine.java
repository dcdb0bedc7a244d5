/*
 * Renders one Mustache template per instance. The first construction creates a shared
 * DefaultMustacheFactory rooted at the web resource path, each construction compiles its named
 * file with it, and bind executes the compiled template against the context map into the writer.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;

import java.io.File;
import java.io.Writer;
import java.util.Map;

/**
 * mustache模板引擎, 模板文件相对于web根目录
 */
public class MustacheTemplateEngine implements ITemplateEngine {

    // 工厂缓存已编译的模板, 所有请求共用
    private static MustacheFactory factory;

    private final Mustache mustache;

    public MustacheTemplateEngine(String templateFile) throws Exception {
        // Locking on the class makes concurrent first constructions create a single factory, which
        // all later constructions share.
        synchronized (MustacheTemplateEngine.class) {
            if (factory == null) {
                factory = new DefaultMustacheFactory(new File(ServletManager.getWebResourcePath()));
            }
        }
        mustache = factory.compile(templateFile);
    }

    @Override
    public void bind(Writer writer, Map<String, Object> context) throws Exception {
        // execute returns the writer, which is flushed here but not closed.
        mustache.execute(writer, context).flush();
    }
}
