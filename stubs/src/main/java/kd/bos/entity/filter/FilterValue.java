// Stand-in of the platform's value of a filter row.
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;
    private String id;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
