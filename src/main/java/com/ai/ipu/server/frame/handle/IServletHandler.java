/*
 * Hooks around each data action: beforeBizData receives the action and its params, afterBizData
 * also receives the bean's result, transfData converts the returned object, and doResponse writes
 * it out. DataServletTest shows a subclass of the default handler replacing it through the
 * servletHandler setting.
 */
package com.ai.ipu.server.frame.handle;

import com.ai.ipu.server.engine.ITemplateEngine;
import com.ailk.common.data.IData;

/**
 * Servlet处理: 接口调用前后的处理, 返回数据的转换, 模板引擎的选择及响应输出
 */
public interface IServletHandler {

    Object transfData(Object obj) throws Exception;

    ITemplateEngine getTemplateEngine(String engineType, String templateFile) throws Exception;

    void doResponse(Object out) throws Exception;

    void beforeBizData(String action, IData param) throws Exception;

    void afterBizData(String action, IData param, Object obj) throws Exception;
}
