// Stands in for the platform: a database route; every route names the one embedded database.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute("meta");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
