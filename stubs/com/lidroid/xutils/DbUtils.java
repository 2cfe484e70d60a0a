// Stand-in for xUtils 2's DbUtils (com.lidroid.xutils, not served): the calls DecodeBitmapUtils
// makes, over Android's SQLite. An entity's table is named after its class, one TEXT column per
// field; values always go to SQLite as parameters.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DbUtils {
    private final SQLiteDatabase db;
    private boolean allowTransaction = false;
    private boolean debug = false;

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    public static DbUtils create(Context context, String dbName) {
        return new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
    }

    public void configAllowTransaction(boolean allowTransaction) {
        this.allowTransaction = allowTransaction;
    }

    public void configDebug(boolean debug) {
        this.debug = debug;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private String table(Class<?> type) {
        String name = type.getName().replace('.', '_');
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
        // Every column is made TEXT here, whatever the field's type, whereas xUtils gives each
        // column a type according to its field.
        for (Field f : columns(type)) sql.append(sql.charAt(sql.length() - 1) == '(' ? "" : ", ").append(f.getName()).append(" TEXT");
        exec(sql.append(")").toString());
        return name;
    }

    private void exec(String sql) {
        if (debug) Log.d("DbUtils", sql);
        db.execSQL(sql);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        // The entity's table is created first if it is absent, so a query on a new database finds
        // no row and gives null; xUtils instead returns null without creating the table.
        try (Cursor c = db.query(table(selector.type), null, selector.sql(), selector.args(), null, null, null, "1")) {
            if (!c.moveToFirst()) return null;
            T row = (T) selector.type.getDeclaredConstructor().newInstance();
            for (Field f : columns(selector.type)) {
                String v = c.getString(c.getColumnIndexOrThrow(f.getName()));
                // Any field that is not a String is filled through Integer.valueOf, so a long,
                // boolean or other field type ends in DbException here, where xUtils converts each
                // type.
                f.set(row, v == null || f.getType() == String.class ? v : Integer.valueOf(v));
            }
            return row;
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void save(Object entity) throws DbException {
        try {
            ContentValues values = new ContentValues();
            for (Field f : columns(entity.getClass())) {
                Object v = f.get(entity);
                values.put(f.getName(), v == null ? null : String.valueOf(v));
            }
            write(() -> db.insertOrThrow(table(entity.getClass()), null, values));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new DbException(e);
        }
    }

    public void delete(Class<?> type, WhereBuilder where) throws DbException {
        try {
            Selector s = Selector.from(type);
            s.where = where;
            // The table is created if absent before deleting; xUtils returns without creating it.
            write(() -> db.delete(table(type), s.sql(), s.args()));
        } catch (RuntimeException e) {
            throw new DbException(e);
        }
    }

    private void write(Runnable change) {
        if (!allowTransaction) {
            change.run();
            return;
        }
        db.beginTransaction();
        try {
            change.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
