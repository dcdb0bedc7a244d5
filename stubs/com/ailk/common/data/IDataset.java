/*
 * Stand-in for the data list interface of the ailk common data package: a list of IData read from
 * and written as JSON text.
 */
package com.ailk.common.data;

import java.util.List;

public interface IDataset extends List<Object> {
}
