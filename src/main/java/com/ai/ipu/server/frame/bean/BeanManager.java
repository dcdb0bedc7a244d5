/*
 * Creates business beans by reflection through their public no-argument constructor; without one,
 * getConstructor throws NoSuchMethodException.
 */
package com.ai.ipu.server.frame.bean;

/**
 * 业务Bean管理
 */
public class BeanManager {

    /**
     * 创建业务Bean, Bean需要有公共的无参构造器
     */
    public static Object createBean(Class<?> clazz) throws Exception {
        return clazz.getConstructor().newInstance();
    }
}
