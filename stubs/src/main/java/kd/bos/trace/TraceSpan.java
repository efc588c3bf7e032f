// Stand-in of the platform's trace span: closing does nothing.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    TraceSpan() {
    }

    @Override
    public void close() {
    }
}
