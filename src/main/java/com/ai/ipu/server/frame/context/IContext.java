/*
 * Describes the per-request context, which carries the session's context data and owns the
 * connections that a request opens; commit, rollback and destroy end the use of those connections.
 */
package com.ai.ipu.server.frame.context;

import com.ailk.database.dbconn.DBConnection;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 请求上下文: 上下文数据及本次请求使用的数据库连接
 *
 * @param <T> 上下文数据类型
 */
public interface IContext<T> {

    /**
     * 获取数据源连接, 本次请求内同名数据源共用一个连接
     */
    DBConnection getDBConn(String name) throws SQLException;

    Connection getConnection(String dataSourceName) throws SQLException;

    /**
     * 获取数据源的异步连接, 与getConnection的连接相互独立
     */
    Connection getAsyncConnection(String dataSourceName) throws SQLException;

    /**
     * 设置之后新建连接的语句超时时间, 单位秒
     */
    void setConnectionStmtTimeout(int connectionStmtTimeout);

    /**
     * commit and rollback act on the connections opened during this request. Unlike commit,
     * rollback declares no SQLException.
     */
    void commit() throws SQLException;

    void rollback();

    /**
     * 关闭全部连接
     */
    void destroy() throws SQLException;

    /**
     * T is the type of the context data; IContextManager uses IContextData.
     */
    T getContextData();
}
