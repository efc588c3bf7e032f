// Stand-in of the platform's entity tracer: creates plain spans.
package kd.bos.dataentity.trace;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(hint);
    }
}
