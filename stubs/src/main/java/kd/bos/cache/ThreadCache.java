// Stand-in of the platform's thread cache: a thread-local map.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static boolean exists(Object key) {
        return MAP.get().containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) MAP.get().get(key);
    }

    public static void put(Object key, Object value) {
        MAP.get().put(key, value);
    }

    /** Empties this thread's map (the stand-in's own access, for a new run). */
    public static void clear() {
        MAP.get().clear();
    }
}
