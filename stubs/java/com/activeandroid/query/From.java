// Stand-in for ActiveAndroid (not served by any registry here): the FROM and WHERE parts of a
// select or delete; the arguments are bound as parameters.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final boolean delete;
    private final Class<? extends Model> type;
    private String where = "";
    private String orderBy = "";
    private String[] arguments = new String[0];

    From(boolean delete, Class<? extends Model> type) {
        this.delete = delete;
        this.type = type;
    }

    public From where(String clause, Object... args) {
        where = " WHERE " + clause;
        arguments = strings(args);
        return this;
    }

    /** The arguments of a WHERE clause, as the strings bound to its parameters. */
    static String[] strings(Object[] args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = String.valueOf(args[i]);
        }
        return strings;
    }

    public From orderBy(String order) {
        orderBy = " ORDER BY " + order;
        return this;
    }

    private String table() {
        return type.getAnnotation(com.activeandroid.annotation.Table.class).name();
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        if (delete) {
            ActiveAndroid.getDatabase().delete(table(), where.replaceFirst(" WHERE ", ""), arguments);
            return null;
        }
        List<T> rows = new ArrayList<T>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT * FROM " + table() + where + orderBy, arguments);
        try {
            while (cursor.moveToNext()) {
                rows.add(Model.load((Class<T>) type, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    public <T extends Model> T executeSingle() {
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count() {
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT COUNT(*) FROM " + table() + where, arguments);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
