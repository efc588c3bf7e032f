// Stand-in of the platform's distributed cache: an in-memory map per region; entries put with a
// timeout (seconds) expire after it.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();

    DistributeSessionlessCache() {
    }

    public synchronized void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        expiry.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return (T) values.get(key);
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }

    synchronized void clear() {
        values.clear();
        expiry.clear();
    }
}
