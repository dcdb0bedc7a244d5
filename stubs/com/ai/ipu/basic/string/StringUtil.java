/*
 * Stand-in for the string helper of the ai.ipu basic package: only the members this project calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The elements of the first array followed by those of the second.
     */
    public static String[] mergeStringArray(String[] first, String[] second) {
        String[] merged = new String[first.length + second.length];
        System.arraycopy(first, 0, merged, 0, first.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }
}
