/*
 * Stand-in for the escape helper of the ai.ipu basic package: unescape undoes the browser's
 * JavaScript escape(), turning %XX and %uXXXX back into characters. A '%' that starts no such
 * sequence is kept as it is.
 */
package com.ai.ipu.basic.string;

public class EscapeUnescape {

    public static String unescape(String src) {
        if (src == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(src.length());
        int pos = 0;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            // %uXXXX holds four hex digits after the 'u', %XX two
            int length = src.startsWith("u", pos + 1) ? 6 : 3;
            if (c == '%' && pos + length <= src.length()) {
                try {
                    int start = pos + length - (length == 6 ? 4 : 2);
                    result.append((char) Integer.parseInt(src.substring(start, pos + length), 16));
                    pos += length;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape sequence, the '%' is kept
                }
            }
            result.append(c);
            pos++;
        }
        return result.toString();
    }
}
