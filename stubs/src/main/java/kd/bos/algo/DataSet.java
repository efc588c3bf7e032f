// Stand-in of the platform's data set: a plain in-memory list of rows with named columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<String> names;
    private final List<Row> rows = new ArrayList<>();
    private int cursor;

    public DataSet(List<String> names, List<Object[]> values) {
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        for (Object[] v : values) {
            rows.add(new Row(this.names, v));
        }
    }

    /** The column names (the stand-in's own access). */
    public List<String> names() {
        return names;
    }

    private List<Object[]> values() {
        List<Object[]> list = new ArrayList<>();
        for (Row r : rows) {
            list.add(r.values());
        }
        return list;
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(names, values());
    }

    /** Rows whose field has a value; with distinct, the number of different values. */
    public int count(String field, boolean distinct) {
        Set<Object> seen = new HashSet<>();
        int n = 0;
        for (Row r : rows) {
            Object v = r.get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    /** Rows matching an expression such as "a = 'x' and b > 0". */
    public DataSet filter(String expression) {
        QFilter f = QFilter.of(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Row r : rows) {
            if (Query.test(f, p -> Collections.singletonList(r.containsField(p) ? r.get(p) : null))) {
                kept.add(r.values());
            }
        }
        return new DataSet(names, kept);
    }

    /** All rows of this and the others, by column position. */
    public DataSet union(DataSet... others) {
        List<Object[]> all = values();
        for (DataSet d : others) {
            all.addAll(d.values());
        }
        return new DataSet(names, all);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public String toString() {
        return names + " " + Arrays.toString(rows.toArray());
    }
}
