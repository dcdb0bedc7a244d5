/*
 * Holds one thread's context data together with the JDBC connections it opens, one per cache key,
 * and ends those connections as a unit. getConnection opens a connection on first use with
 * auto-commit off and caches it. commit, rollback and destroy then walk the cached connections in
 * the order they were first opened. The connection manager that supplies connections is static,
 * shared by every Context and created on first demand.
 */
package com.ai.ipu.server.frame.context.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.server.frame.context.IContext;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.DBConnection;
import com.ailk.database.dbconn.IConnectionManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 系统上下文
 * 
 * 
 */
public class Context<Type> implements IContext<Type> {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(Context.class);

    /**
     * Type is whatever data the owner stores; AbstractContextManager passes an IContextData, which
     * may be null.
     */
    private Type contextData;

    // 初始的链接数
    private static final int CONNECTION_INIT_SIZE = 20;
    /**
     * 链接管理器实例
     */
    private static volatile IConnectionManager manager = null;

    /**
     * 链接的语句超时时间，单位：秒 默认没有设置值时，由Statement使用默认值 0 ，即无限制
     */
    private int connectionStmtTimeout = -1;

    /**
     * 会话内所有Connection链接缓存
     */
    Map<String, Connection> connectionMap = new LinkedHashMap<String, Connection>(CONNECTION_INIT_SIZE);

    /**
     * 构造器<br>
     * 
     * @param contextData
     *            上下文数据
     */
    public Context(Type contextData) {
        this.contextData = contextData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ai.ipu.server.frame.context.IContext#getDBConn(java.lang.String)
     */
    public DBConnection getDBConn(String name) throws SQLException {
        // The cast needs the connection manager to return DBConnection instances; any other
        // Connection type throws ClassCastException here.
        return (DBConnection) getConnection(name);
    }

    /**
     * Shared by getConnection and getAsyncConnection. The async flag changes only the cache key,
     * so both use the same data source but keep separate connections; for example, crm and
     * crm-ASYNC.
     */
    private Connection getConnection(String dataSourceName, boolean async) throws SQLException {
        // Double checked lazy creation of the shared connection manager on a volatile field.
        if (manager == null) {
            // If ConnectionManagerFactory fails, manager stays null and the next call retries.
            // Each such failure surfaces as IllegalStateException rather than SQLException.
            synchronized (Context.class) {
                try {
                    if (manager == null) {
                        manager = ConnectionManagerFactory.getConnectionManager();
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("数据库配置初始化异常", e);
                }

            }
        }

        Map<String, Connection> conns = connectionMap;
        Connection conn = null;
        String key = "";
        if (async) {
            key = dataSourceName + "-ASYNC";
        } else {
            key = dataSourceName;
        }
        conn = conns.get(key);
        try {
            // 如果conn没有初始化，或初始化后没有被存进conns的map，或conn连接被关闭
            if (null == conn || conn.isClosed()) {
                log.debug(String.format("会话 [%s] 获取新连接[%s]", Thread.currentThread().getId(), key));
                conn = manager.getConnection(dataSourceName);
                // Auto-commit is off, so work stays in one transaction until commit or rollback
                // ends it. The statement timeout below is applied only here, when the connection
                // opens, so a later setConnectionStmtTimeout does not reach connections already
                // cached.
                conn.setAutoCommit(false);

                // 设置连接的语句超时
                if (conn instanceof DBConnection) {
                    // 数据源的语句超时设置值
                    if (this.getConnectionStmtTimeout() > 0) {
                        ((DBConnection) conn).setStmtTimeout(this.getConnectionStmtTimeout());
                    }
                }

                // Putting an existing key again replaces a closed connection, and LinkedHashMap
                // keeps that key at its original place in the iteration order.
                conns.put(key, conn);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            // A new connection that failed its set-up is closed, since it never reached conns.
            if (conn != null && conn != conns.get(key)) {
                conn.close();
            }
            // The original SQLException is kept as the cause, and the message names the thread id
            // and the cache key.
            throw new SQLException(
                    String.format("会话 [%s] 获取连接 [%s]失败,[%s]", Thread.currentThread().getId(), key, e.getMessage()), e);
        } finally {
            log.debug(String.format("会话 [%s] 获取连接 [%s],%s", Thread.currentThread().getId(), key, (null != conn ? "成功" : "失败")));
        }

        return conn;
    }

    /**
     * 获取数据源连接<br>
     * 
     * @param dataSourceName
     * @return
     * @throws SQLException
     */
    public Connection getConnection(String dataSourceName) throws SQLException {
        return getConnection(dataSourceName, false);
    }

    /**
     * 获取数据源的异步连接<br>
     * 
     * @param dataSourceName
     * @return
     * @throws SQLException
     */
    public Connection getAsyncConnection(String dataSourceName) throws SQLException {
        // Gives a second connection to the same data source, which commit and rollback end
        // together with the plain one.
        return getConnection(dataSourceName, true);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContext#commit()
     */
    public void commit() throws SQLException {
        log.debug(String.format("会话 [%s] 准备提交事务...", Thread.currentThread().getId()));
        StringBuilder sqlerr = null;
        boolean hasCommitedError = false;// 标识事务已经出过异常了
        Map<String, Connection> conns = connectionMap;
        Iterator<String> iter = conns.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = conns.get(dataSourceName);
            if (null != conn) {
                try {
                    // After the first failure, the remaining connections are rolled back instead
                    // of committed, while those committed earlier stay committed. For example,
                    // with A, B and C in that order and B failing, A is committed, C is rolled
                    // back, and one SQLException naming B is thrown.
                    if (hasCommitedError) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                    log.debug(String.format("会话 [%s] 提交事务[%s]成功", Thread.currentThread().getId(), dataSourceName));
                } catch (SQLException e) {
                    hasCommitedError = true;
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话").append(Thread.currentThread().getId()).append("事务提交异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 提交事务[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                }
            }
        }

        // The error is thrown only after every connection has been visited, so one failure does
        // not stop the others from being ended.
        if (null != sqlerr) {
            SQLException e = new SQLException(sqlerr.toString());
            log.error(sqlerr.toString(), e);
            throw e;
        }
    }

    /**
     * 回滚全部数据库连接<br>
     * 
     */
    public void rollback() {
        log.debug(String.format("会话 [%s] 准备回滚事务...", Thread.currentThread().getId()));
        StringBuilder sqlerr = null;
        Map<String, Connection> conns = connectionMap;
        Iterator<String> iter = conns.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = conns.get(dataSourceName);
            if (null != conn) {
                try {
                    // Every connection gets a rollback attempt, and failures are only logged, so
                    // callers never see an exception from this method.
                    conn.rollback();
                    log.debug(String.format("会话 [%s] 回滚事务[%s]成功", Thread.currentThread().getId(), dataSourceName));
                } catch (SQLException e) {
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话").append(Thread.currentThread().getId()).append("事务回滚异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 回滚事务[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                }
            }
        }

        if (null != sqlerr) {
            log.error(sqlerr.toString());
        }
    }

    /**
     * 关闭该连接<br>
     * 
     * @param name
     * @throws SQLException
     */
    public void close(String name) throws SQLException {
        // name is the cache key, so an async connection is closed with name-ASYNC. The entry stays
        // in the map, and getConnection opens a fresh connection for that key later.
        Connection conn = connectionMap.get(name);
        if (null != conn) {

            if (!conn.isClosed()) {
                conn.close();
                log.debug(String.format("会话 [%s] 关闭连接[%s]成功", Thread.currentThread().getId(), name));
            } else {
                log.debug(String.format("会话 [%s] 关闭连接[%s]成功，已关闭", Thread.currentThread().getId(), name));
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContext#destroy()
     */
    public void destroy() throws SQLException {
        log.debug(String.format("会话 [%s] 准备关闭连接...", Thread.currentThread().getId()));

        StringBuilder sqlerr = null;
        Map<String, Connection> conns = connectionMap;
        Iterator<String> iter = conns.keySet().iterator();
        while (iter.hasNext()) {
            String dataSourceName = iter.next();
            Connection conn = conns.get(dataSourceName);
            if (null != conn) {
                try {
                    // Closed connections stay in connectionMap, and a later getConnection finds
                    // them closed and opens new ones.
                    if (!conn.isClosed()) {
                        conn.close();
                        log.debug(String.format("会话 [%s] 关闭连接[%s]成功", Thread.currentThread().getId(), dataSourceName));
                    } else {
                        log.debug(String.format("会话 [%s] 关闭连接[%s]成功，已关闭", Thread.currentThread().getId(), dataSourceName));
                    }
                } catch (SQLException e) {
                    if (null == sqlerr) {
                        sqlerr = new StringBuilder();
                        sqlerr.append("会话 [").append(Thread.currentThread().getId()).append("] 连接关闭异常.");
                    }
                    sqlerr.append("数据源").append(dataSourceName).append(":").append(e.getMessage());
                    log.error(String.format("会话 [%s] 关闭连接[%s]失败", Thread.currentThread().getId(), dataSourceName), e);
                } finally {
                    conn = null;
                }
            }
        }

        // As in rollback, close failures are logged and not thrown, so every connection gets a
        // close attempt.
        if (null != sqlerr) {
            log.error(sqlerr.toString());
        }
    }

    /**
     * 获取连接的语句超时时间
     * 
     * @return 连接的语句超时时间
     */
    public int getConnectionStmtTimeout() {
        return connectionStmtTimeout;
    }

    /**
     * 设置连接的语句超时时间
     * 
     * @param connectionStmtTimeout
     *            连接的语句超时时间
     */
    public void setConnectionStmtTimeout(int connectionStmtTimeout) {
        // Zero or a negative value resets the setting to -1, which getConnection treats as unset.
        if (connectionStmtTimeout <= 0) {
            this.connectionStmtTimeout = -1;
            return;
        }

        // Values above 600 seconds are refused; for example, 30 is stored, 601 throws and 0
        // becomes -1.
        if (connectionStmtTimeout > 10 * 60) {
            throw new IllegalThreadStateException("不能设置不合理的语句超时阀值:" + connectionStmtTimeout);
        }

        this.connectionStmtTimeout = connectionStmtTimeout;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ai.ipu.server.frame.context.IContext#getContextData()
     */
    public Type getContextData() {
        return this.contextData;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.ai.ipu.server.frame.context.IContext#setContextData(java.lang.Object)
     */
    public void setContextData(Type contextData) {
        this.contextData = contextData;
    }

    /**
     * Drops only the data reference; the connections stay open and cached.
     */
    public void cleanContextData() {
        this.contextData = null;
    }
}
