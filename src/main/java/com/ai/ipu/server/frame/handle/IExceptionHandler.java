package com.ai.ipu.server.frame.handle;

/**
 * 异常处理
 */
public interface IExceptionHandler {

    /**
     * 页面服务异常处理, 由处理方输出错误信息
     */
    void pageError(Exception e, String pageAction, String data) throws Exception;

    /**
     * 数据服务异常处理, 返回值作为响应内容
     */
    String dataError(Exception e, String dataAction, String data) throws Exception;
}
