/*
 * Stand-in for the connection manager factory of the ailk database package, handing on to JDBC.
 * Data sources are read from database.properties on the class path: <name>.driver, <name>.url,
 * <name>.user and <name>.password. Each connection is a DBConnection whose created statements get
 * the timeout set by setStmtTimeout.
 */
package com.ailk.database.dbconn;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class ConnectionManagerFactory {

    private static final String CONFIG_FILE = "database.properties";

    public static IConnectionManager getConnectionManager() throws Exception {
        final Properties config = new Properties();
        try (InputStream in = ConnectionManagerFactory.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                throw new IllegalStateException(CONFIG_FILE + " not found");
            }
            config.load(in);
        }
        return new IConnectionManager() {
            @Override
            public Connection getConnection(String dataSourceName) throws SQLException {
                String url = config.getProperty(dataSourceName + ".url");
                if (url == null) {
                    throw new SQLException("data source not configured: " + dataSourceName);
                }
                try {
                    Class.forName(config.getProperty(dataSourceName + ".driver"));
                } catch (ClassNotFoundException e) {
                    throw new SQLException(e.getMessage(), e);
                }
                Connection conn = DriverManager.getConnection(url, config.getProperty(dataSourceName + ".user"),
                        config.getProperty(dataSourceName + ".password"));
                return (Connection) Proxy.newProxyInstance(DBConnection.class.getClassLoader(),
                        new Class<?>[] {DBConnection.class}, new TimeoutHandler(conn));
            }
        };
    }

    private static class TimeoutHandler implements InvocationHandler {
        private final Connection conn;
        private int stmtTimeout;

        TimeoutHandler(Connection conn) {
            this.conn = conn;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if ("setStmtTimeout".equals(method.getName())) {
                stmtTimeout = (Integer) args[0];
                return null;
            }
            Object result;
            try {
                result = method.invoke(conn, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            // createStatement, prepareStatement and prepareCall all give statements
            if (result instanceof Statement && stmtTimeout > 0) {
                ((Statement) result).setQueryTimeout(stmtTimeout);
            }
            return result;
        }
    }
}
