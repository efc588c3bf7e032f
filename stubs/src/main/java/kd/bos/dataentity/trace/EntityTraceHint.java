// Stand-in of the platform's entity trace hint: whether a span is real-time.
package kd.bos.dataentity.trace;

public class EntityTraceHint {
    private final boolean realtime;

    public EntityTraceHint(boolean realtime) {
        this.realtime = realtime;
    }

    public boolean isRealtime() {
        return realtime;
    }
}
