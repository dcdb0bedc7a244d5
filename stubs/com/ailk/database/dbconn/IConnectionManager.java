/*
 * Stand-in for the connection manager interface of the ailk database package: only the member this
 * project calls.
 */
package com.ailk.database.dbconn;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionManager {

    Connection getConnection(String dataSourceName) throws SQLException;
}
