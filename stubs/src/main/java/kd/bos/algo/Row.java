// Stand-in of the platform's data set row: values by column name (case-insensitive) or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {
    private final List<String> names;
    private final Object[] values;

    public Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    private int index(String name) {
        int i = names.indexOf(name);
        for (int j = 0; i < 0 && j < names.size(); j++) {
            if (names.get(j).equalsIgnoreCase(name)) {
                i = j;
            }
        }
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + names);
        }
        return i;
    }

    public boolean containsField(String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? (Integer) ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names.get(i)).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
