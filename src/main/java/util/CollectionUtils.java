/*
 * One helper that copies any collection into a new ArrayList in the collection's iteration order.
 */
package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /** A copy to iterate over while the collection itself may change. */
    public static <T> List<T> snapshot(Collection<T> collection) {
        return new ArrayList<>(collection);
    }
}
