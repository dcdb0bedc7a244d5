/*
 * Keeps data versions in the EXAMPLE_DATA_VERSION table of the example data source.
 * getDataVersions reads every name and version pair into a new map. saveDataVersion writes one
 * version back and also puts it into the inherited dataVersions map, so that the in-memory
 * versions match the table.
 */
package com.ai.ipu.example;

import com.ai.ipu.server.frame.data.impl.AbstractDataCacheManager;
import com.ailk.database.dbconn.ConnectionManagerFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * 示例数据版本管理, 版本号存放在示例数据库的EXAMPLE_DATA_VERSION表
 */
public class ExampleDataCacheManager extends AbstractDataCacheManager {

    private static final String DATA_SOURCE = "example";

    @Override
    public Map<String, BigDecimal> getDataVersions() throws Exception {
        Map<String, BigDecimal> versions = new HashMap<String, BigDecimal>();
        // Takes its own connection from the connection manager rather than from a request context,
        // and try-with-resources closes it after reading.
        try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(DATA_SOURCE);
             PreparedStatement statement = conn.prepareStatement("SELECT DATA_NAME, VERSION FROM EXAMPLE_DATA_VERSION");
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                versions.put(rs.getString(1), rs.getBigDecimal(2));
            }
        }
        return versions;
    }

    @Override
    public void saveDataVersion(String dataName, BigDecimal version) throws Exception {
        try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection(DATA_SOURCE);
             PreparedStatement statement = conn.prepareStatement("UPDATE EXAMPLE_DATA_VERSION SET VERSION = ? WHERE DATA_NAME = ?")) {
            statement.setBigDecimal(1, version);
            statement.setString(2, dataName);
            // This only updates an existing row, so a name without a row changes nothing in the
            // table, yet it is still put into the map below.
            statement.executeUpdate();
        }
        dataVersions.put(dataName, version);
    }
}
