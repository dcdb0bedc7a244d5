/*
 * Stand-in for the connection type of the ailk database package: a JDBC connection whose
 * statements get the timeout, in seconds, that setStmtTimeout sets.
 */
package com.ailk.database.dbconn;

import java.sql.Connection;

public interface DBConnection extends Connection {

    void setStmtTimeout(int seconds);
}
