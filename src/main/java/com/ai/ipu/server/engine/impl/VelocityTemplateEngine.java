/*
 * Renders one Velocity template per instance. The first construction creates and initializes a
 * shared VelocityEngine whose file loader path is the web resource path. Each construction loads
 * its template in ServletManager.encode, and bind merges the context map into the writer.
 */
package com.ai.ipu.server.engine.impl;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ai.ipu.server.servlet.ServletManager;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

import java.io.Writer;
import java.util.Map;

/**
 * velocity模板引擎, 模板文件相对于web根目录
 */
public class VelocityTemplateEngine implements ITemplateEngine {

    // 引擎缓存已解析的模板, 所有请求共用
    private static VelocityEngine engine;

    private final Template template;

    public VelocityTemplateEngine(String templateFile) throws Exception {
        synchronized (VelocityTemplateEngine.class) {
            if (engine == null) {
                engine = new VelocityEngine();
                // Set before init, which is the step that reads the engine's properties.
                engine.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH, ServletManager.getWebResourcePath());
                engine.init();
            }
        }
        // Template names are resolved against the loader path set above, so templateFile is
        // relative to the web root.
        template = engine.getTemplate(templateFile, ServletManager.encode);
    }

    @Override
    public void bind(Writer writer, Map<String, Object> context) throws Exception {
        // The context map is wrapped in a new VelocityContext on every call.
        template.merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
