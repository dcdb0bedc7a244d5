/*
 * Tracks a version number for each named data set. The versions load as a whole map, can be read
 * one at a time, and are raised by 0.01 and persisted through saveDataVersion.
 */
package com.ai.ipu.server.frame.data;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 数据版本管理
 */
public interface IDataCacheManager {

    /**
     * 加载全部数据版本, 数据名到版本号
     */
    Map<String, BigDecimal> getDataVersions() throws Exception;

    /**
     * ExampleBean treats a null result as an unknown name.
     */
    BigDecimal getDataVersion(String dataName);

    /**
     * 数据升版, 版本号加0.01并保存
     */
    BigDecimal upgradeDataVersion(String dataName) throws Exception;

    void saveDataVersion(String dataName, BigDecimal version) throws Exception;
}
