// Stand-in of the platform's entity trace span: keeps its tags; closing does nothing else.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {
    private final EntityTraceHint hint;
    private final Map<String, String> tags = new LinkedHashMap<>();

    EntityTraceSpan(EntityTraceHint hint) {
        this.hint = hint;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public boolean isRealtime() {
        return hint != null && hint.isRealtime();
    }

    @Override
    public void close() {
    }
}
