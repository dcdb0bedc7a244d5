package com.ai.ipu.server.frame.handle;

/**
 * 安全处理: 资源密钥, 请求数据解密及响应数据加密
 */
public interface ISecurityHandler {

    /**
     * 资源文件加密所用的密钥
     */
    String getResKey() throws Exception;

    /**
     * 用请求的密钥解密请求数据
     */
    String requestDecrypt(String key, String data) throws Exception;

    /**
     * 用本次请求的密钥加密响应数据
     */
    String responseEncrypt(String text) throws Exception;
}
