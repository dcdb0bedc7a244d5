/*
 * Holds one shared data cache manager, built by reflection from a class name registered once, and
 * keeps its data version map in a static field that all instances share. initManageClass must run
 * before the first getInstance, which creates the manager and loads the versions from it.
 * upgradeDataVersion and getDataVersion then work only on that map, and saving is left to the
 * concrete subclass.
 */
package com.ai.ipu.server.frame.data.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.server.frame.data.IDataCacheManager;

import java.math.BigDecimal;
import java.util.Map;

public abstract class AbstractDataCacheManager implements IDataCacheManager {

    private static final transient ILogger log = IpuLoggerFactory.createLogger(AbstractDataCacheManager.class);

    private static volatile IDataCacheManager manager;

    private static String dataCacheManagerClass;

    protected static Map<String, BigDecimal> dataVersions;

    /**
     * Returns the shared manager, creating it on the first call from the class name given to
     * initManageClass and loading dataVersions from it; the version methods below read a map that
     * exists only after this has run.
     */
    public static IDataCacheManager getInstance() throws Exception {

        if (manager == null) {
            synchronized (AbstractDataCacheManager.class) {
                if (manager == null) {
                    IDataCacheManager created = (IDataCacheManager) ReflectUtil.newInstance(dataCacheManagerClass, null, null);
                    dataVersions = created.getDataVersions();
                    manager = created;
                }
            }
        }

        return manager;
    }

    /**
     * Only the first non-null name is kept; later calls are ignored.
     */
    public static void initManageClass(String className) {
        if (dataCacheManagerClass == null) {
            dataCacheManagerClass = className;
        }
    }

    /**
     * 升版数据后, 更新版本号
     *
     * @param dataName
     * @return
     * @throws Exception
     */
    @Override
    public BigDecimal upgradeDataVersion(String dataName) throws Exception {
        BigDecimal version = dataVersions.get(dataName);
        // Raises the stored version by 0.01, e.g. 1.05 becomes 1.06, then passes the new value to
        // saveDataVersion; a name with no stored version gives null here and the add throws
        // NullPointerException.
        version = version.add(new BigDecimal("0.01"));
        saveDataVersion(dataName, version);
        return version;
    }

    /**
     * 通过名字查询数据版本号
     *
     * @param dataName
     * @return
     */
    @Override
    public BigDecimal getDataVersion(String dataName) {
        return dataVersions.get(dataName);
    }

}
