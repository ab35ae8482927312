// Stand-in for the maker's utility library (com.iflytek.lab): written from the app's calls.
package com.iflytek.lab.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListUtils {

    public interface Check<T> {
        boolean check(T item, int index);
    }

    public interface Converter<T> {
        Object convert(T obj);
    }

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }

    public static int size(Collection<?> list) {
        return list == null ? 0 : list.size();
    }

    public static int size(Object[] array) {
        return array == null ? 0 : array.length;
    }

    /** The item at index, or null when the list is null or the index is out of range. */
    public static <T> T getItem(List<T> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    public static <T> T getLastItem(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    /** The first item that passes the check, or null. */
    public static <T> T get(List<T> list, Check<T> check) {
        if (list == null || check == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (check.check(item, i)) {
                return item;
            }
        }
        return null;
    }

    /** A new list of the items that pass the check. */
    public static <T> List<T> filter(List<T> list, Check<T> check) {
        List<T> result = new ArrayList<>();
        if (list == null || check == null) {
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            if (check.check(item, i)) {
                result.add(item);
            }
        }
        return result;
    }

    /** The converted items joined with ",". */
    public static <T> String toString(List<T> list, Converter<T> converter) {
        StringBuilder sb = new StringBuilder();
        if (list == null) {
            return "";
        }
        for (T item : list) {
            Object value = converter == null ? item : converter.convert(item);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
