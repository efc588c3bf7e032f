// Stand-in of the platform's common filter column (the filter panel's quick filter fields).
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
