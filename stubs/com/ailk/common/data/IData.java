/*
 * Stand-in for the data map interface of the ailk common data package: a map of named values read
 * from and written as JSON text.
 */
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

    String getString(String name);

    String getString(String name, String defaultValue);

    long getLong(String name);
}
