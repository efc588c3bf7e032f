// Stand-in of the platform's trace span: a named span; closing does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String name;

    TraceSpan(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
