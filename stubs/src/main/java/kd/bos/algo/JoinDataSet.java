// Stand-in of the platform's join of two data sets: left join on equal fields, then the chosen columns.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.standin.Query;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private List<String> leftFields;
    private List<String> rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = Arrays.asList(leftFields);
        this.rightFields = Arrays.asList(rightFields);
        return this;
    }

    public DataSet finish() {
        List<String> lf = leftFields == null ? left.names() : leftFields;
        List<String> rf = rightFields == null ? right.names() : rightFields;
        List<String> names = new ArrayList<>(lf);
        names.addAll(rf);
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left) {
            boolean found = false;
            // The right set is read again for each left row, which needs this stub's restartable
            // iterator; the platform's data set can be read only once.
            for (Row r : right) {
                boolean eq = true;
                for (String[] o : on) {
                    eq &= l.get(o[0]) != null && r.get(o[1]) != null && Query.equal(l.get(o[0]), r.get(o[1]));
                }
                if (eq) {
                    found = true;
                    rows.add(row(l, lf, r, rf));
                }
            }
            if (!found) {
                rows.add(row(l, lf, null, rf));
            }
        }
        return new DataSet(names, rows);
    }

    private static Object[] row(Row l, List<String> lf, Row r, List<String> rf) {
        Object[] v = new Object[lf.size() + rf.size()];
        for (int i = 0; i < lf.size(); i++) {
            v[i] = l.get(lf.get(i));
        }
        for (int i = 0; i < rf.size(); i++) {
            v[lf.size() + i] = r == null ? null : r.get(rf.get(i));
        }
        return v;
    }
}
