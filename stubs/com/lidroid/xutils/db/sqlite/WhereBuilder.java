// Stand-in for xUtils 2 (com.lidroid.xutils, not served): one "column op value" condition, the
// value passed to SQLite as a parameter.
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {
    final String sql;
    final String[] args;

    private WhereBuilder(String sql, String[] args) {
        this.sql = sql;
        this.args = args;
    }

    public static WhereBuilder b(String column, String op, Object value) {
        // A null value is matched here as the text "null"; xUtils writes IS NULL for "=".
        return new WhereBuilder(column + " " + op + " ?", new String[]{String.valueOf(value)});
    }
}
