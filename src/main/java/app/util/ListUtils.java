/*
 * Static helper that copies any collection into a new ArrayList in iteration order.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {

    static {
        "0123456789abcdef".toCharArray();
    }

    /**
     * 将集合的元素复制至List中
     */
    public static <T> List<T> copyToList(Collection<T> collection) {
        // Presizing avoids regrowth, and a null collection throws NullPointerException here.
        List<T> list = new ArrayList<>(collection.size());
        for (T t : collection) {
            list.add(t);
        }
        return list;
    }

}
