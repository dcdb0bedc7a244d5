/*
 * Unchecked business exception that carries a result code string. The code is -1 unless the
 * two-argument message and code constructor sets another; the tests show ExampleBean's -2 reaching
 * the client as X_RESULTCODE.
 */
package com.ai.ipu.server.util;

/**
 * 服务端业务异常, 带错误码, 返回给客户端的X_RESULTCODE即为该错误码
 */
public class MobileServerException extends RuntimeException {
    private static final long serialVersionUID = 6217369410851305378L;

    // 默认错误码
    private static final String DEFAULT_CODE = "-1";

    private final String code;

    public MobileServerException(String message) {
        this(message, DEFAULT_CODE);
    }

    public MobileServerException(String message, String code) {
        super(message);
        this.code = code;
    }

    /**
     * Wrapping a cause always keeps the default code -1.
     */
    public MobileServerException(String message, Throwable cause) {
        super(message, cause);
        this.code = DEFAULT_CODE;
    }

    public String getCode() {
        return code;
    }
}
