/*
 * Helpers for passing values to analytics and for comparing parsed JSON: a boolean as text, a
 * string map as a Bundle, and a deep equality check. valueEquals recurses through maps and lists
 * and compares numbers loosely, so 1, 1.0 and "1" are all equal.
 */
package com.miladex.util;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JsonUtil {

    public static String fromBoolean(boolean value) {
        return value ? "true" : "false";
    }

    /** A null map gives a null bundle (an event without parameters). */
    public static Bundle fromMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    /**
     * Equality of parsed JSON values: maps and lists element by element, numbers by value and
     * against their text (a JSON integerValue is sent as a string), anything else by equals.
     */
    public static boolean valueEquals(Object a, Object b) {
        // This also covers both values being null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> mapA = (Map<?, ?>) a;
            Map<?, ?> mapB = (Map<?, ?>) b;
            // Equal sizes, plus every key of A being found in B, means both maps have the same
            // keys.
            if (mapA.size() != mapB.size()) {
                return false;
            }
            for (Map.Entry<?, ?> entry : mapA.entrySet()) {
                if (!mapB.containsKey(entry.getKey())
                        || !valueEquals(entry.getValue(), mapB.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            if (listA.size() != listB.size()) {
                return false;
            }
            // The sizes are equal, so itB.next() never runs out.
            Iterator<?> itB = listB.iterator();
            for (Object item : listA) {
                if (!valueEquals(item, itB.next())) {
                    return false;
                }
            }
            return true;
        }
        // Only one side needs to be a number. "2.50" and 2.5 both parse to 2.5 and match, while
        // "abc" against 1 fails to parse and gives false. Two strings such as "1" and "1.0" never
        // reach here; they compare by equals and differ.
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.parseDouble(a.toString()) == Double.parseDouble(b.toString());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.equals(b);
    }
}
