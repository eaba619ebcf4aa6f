/*
 * Converts loosely typed JSON values into Java types without throwing: each getter accepts null,
 * numbers and text, and falls back to null, 0, false or an empty list when the value does not fit.
 */
package manage;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads typed values out of the maps that Gson builds from the server's JSON, where every number
 * is a Double.
 */
public class ApiUtils {

    /**
     * Text of a value; null stays null. A whole number such as 3.0 gives "3".
     */
    public static String getString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // Only whole, finite values within long range drop the fraction: 3.0 gives "3", while
            // 2.5 and 1e20 fall through to toString as "2.5" and "1.0E20".
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < Long.MAX_VALUE) {
                return String.valueOf((long) d);
            }
        }
        return value.toString();
    }

    /**
     * Whole number of a value (a number or its text); 0 when it is missing or not a number.
     */
    public static int getInt(Object value) {
        if (value instanceof Number) {
            // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return ((Number) value).intValue();
        }
        // Text is trimmed and parsed, so " 7.8 " gives 7 and "abc" gives 0.
        Double d = getDouble(value);
        return d == null ? 0 : d.intValue();
    }

    /**
     * True for Boolean true, a number other than 0, or the text "true" or "1".
     */
    public static boolean getBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // NaN differs from 0, so it counts as true.
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim();
        // Any other text, such as "yes" or "2", is false.
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    /**
     * Number of a value (a number or its text); null when it is missing or not a number.
     */
    public static Double getDouble(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The value as a list; an empty list when it is missing or not a list.
     */
    public static ArrayList array(Object value) {
        if (value instanceof ArrayList) {
            // The same list is returned, not a copy, so changing it changes the map it came from;
            // other collections are copied.
            return (ArrayList) value;
        }
        if (value instanceof Collection) {
            return new ArrayList((Collection) value);
        }
        return new ArrayList();
    }
}
