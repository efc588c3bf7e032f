// Stand-in of the platform's filter compare operators: the operator texts a QFilter takes.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
