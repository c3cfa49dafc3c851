/*
 * Joins array elements into one string with a separator.
 */
package com.rallalor.changecloth;

public class StringUtils {
    private static final String EMPTY = "";

    public StringUtils() {
    }

    /**
     * A null array gives null, and a null separator counts as empty. Null elements add nothing but
     * keep their separators, so {"a", null, "b"} with "," gives "a,,b".
     */
    public static String join(Object[] array, String separator) {
        if(array == null) {
            return null;
        } else {
            if(separator == null) {
                separator = "";
            }

            StringBuilder buf = new StringBuilder();

            for(int i = 0; i < array.length; ++i) {
                if(i > 0) {
                    buf.append(separator);
                }

                if(array[i] != null) {
                    buf.append(array[i]);
                }
            }

            return buf.toString();
        }
    }
}
