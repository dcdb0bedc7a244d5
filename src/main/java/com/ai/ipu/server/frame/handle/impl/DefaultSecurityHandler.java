/*
 * DES security handler in which requestDecrypt and responseEncrypt must run on the same thread and
 * in that order. The key built from the client's key string is kept in a thread local between the
 * two calls, and responseEncrypt uses the key this thread stored last.
 */
package com.ai.ipu.server.frame.handle.impl;

import com.ai.ipu.basic.cipher.DES;
import com.ai.ipu.basic.thread.ThreadLocalManager;
import com.ai.ipu.server.config.MobileConfig;
import com.ai.ipu.server.frame.handle.ISecurityHandler;

import java.security.Key;

/**
 * 默认安全处理, DES加解密<br>
 * 请求数据用客户端上传的key解密, 该key留在当前线程, 响应数据再用它加密, 客户端用同一key解密.
 */
public class DefaultSecurityHandler implements ISecurityHandler {

    /**
     * Obtained by name from ThreadLocalManager rather than created here.
     */
    private ThreadLocal<Key> keyThreadLocal = ThreadLocalManager.getThreadLocal("requestKeyThreadLocal", Key.class);

    /**
     * 资源密钥, 即server-config.xml中的resKey
     */
    @Override
    public String getResKey() {
        return MobileConfig.getValue("resKey");
    }

    @Override
    public String requestDecrypt(String key, String data) throws Exception {
        Key requestKey = DES.getKey(key);
        // The key is stored before decrypting, so it is kept even when decryption fails. The tests
        // show that such a failure still answers encrypted with the client's key.
        keyThreadLocal.set(requestKey);
        return DES.decryptString(requestKey, data);
    }

    @Override
    public String responseEncrypt(String text) throws Exception {
        return DES.encryptString(keyThreadLocal.get(), text);
    }
}
