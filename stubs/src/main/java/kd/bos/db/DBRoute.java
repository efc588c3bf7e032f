// Stand-in of the platform's database route: every route reaches the one H2 database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
