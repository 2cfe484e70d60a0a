// Stand-in for xUtils 2 (com.lidroid.xutils, not served): a query on an entity's table.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    public final Class<?> type;
    public WhereBuilder where;

    private Selector(Class<?> type) {
        this.type = type;
    }

    public static Selector from(Class<?> type) {
        return new Selector(type);
    }

    public Selector where(String column, String op, Object value) {
        where = WhereBuilder.b(column, op, value);
        return this;
    }

    public String sql() {
        return where == null ? null : where.sql;
    }

    public String[] args() {
        return where == null ? null : where.args;
    }
}
