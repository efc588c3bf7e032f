/*
 * Null and emptiness checks for character sequences, collections and maps.
 */
package kd.bd.assistant.plugin.helper;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /**
     * null、空串、空集合、空Map为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Any other type, including arrays, counts as non-empty, and so does a blank string such
        // as " ".
        return false;
    }

    /**
     * Plain negation of isEmpty.
     */
    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
