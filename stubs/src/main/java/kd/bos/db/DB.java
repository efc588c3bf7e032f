// Stand-in of the platform's raw SQL access: runs on the one in-memory H2 database (kd.bos.standin.Sql).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.standin.Sql;
import kd.bos.standin.Store;

public class DB {
    /**
     * The route is ignored in this stub, while on the platform it selects which database the SQL
     * runs on.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Sql.query(sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Sql.dataSet(sql, null);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Sql.batch(sql, params);
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
