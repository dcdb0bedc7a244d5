package com.ai.ipu.server.engine;

import java.io.Writer;
import java.util.Map;

/**
 * 页面模板引擎
 */
public interface ITemplateEngine {

    /**
     * 用上下文数据渲染模板, 输出到writer
     */
    void bind(Writer writer, Map<String, Object> context) throws Exception;
}
