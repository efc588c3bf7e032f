// Stand-in of the platform's query filter: property, operator, value and nested and/or filters,
// evaluated in memory by kd.bos.standin.Query (nests apply left to right).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.standin.Query;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private boolean expressValue;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** An expression such as "a = ? and b != '0'"; each ? takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        return Query.parse(expression, params);
    }

    public static QFilter sqlExpress(String property, String cp, String expression) {
        QFilter f = new QFilter(property, cp, expression);
        f.expressValue = true;
        return f;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("OR", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    /** The nested filters; with children also those nested in them. */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (withChildren && n.filter != null) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp);
        if (!cp.trim().toLowerCase().startsWith("is")) {
            sb.append(' ').append(text(value));
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    private String text(Object v) {
        if (expressValue) {
            return String.valueOf(v);
        }
        if (v != null && (v instanceof Collection || v.getClass().isArray())) {
            List<String> items = new ArrayList<>();
            for (Object o : v instanceof Collection ? ((Collection<?>) v).toArray() : arrayOf(v)) {
                items.add(text(o));
            }
            return "(" + String.join(",", items) + ")";
        }
        return v instanceof CharSequence || v instanceof Character ? "'" + v + "'" : String.valueOf(v);
    }

    private static Object[] arrayOf(Object array) {
        Object[] a = new Object[Array.getLength(array)];
        for (int i = 0; i < a.length; i++) {
            a[i] = Array.get(array, i);
        }
        return a;
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
