package com.ai.ipu.server.frame.context.impl;

/**
 * 默认上下文管理, 使用AbstractContextManager的全部实现; 业务方可在server-config.xml的contextManager中
 * 指定自己的子类.
 */
public class DefaultContextManager extends AbstractContextManager {
}
