// Stand-in for ActiveAndroid (not served by any registry here): a small ORM on SQLiteDatabase.
// initialize opens the app's database and creates a table for each model named in the
// manifest's AA_MODELS meta-data (AA_DB_NAME names the file).
package com.activeandroid;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.activeandroid.annotation.Column;

import java.lang.reflect.Field;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    public static synchronized void initialize(Context context) {
        Bundle meta;
        try {
            meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        database = context.openOrCreateDatabase(meta.getString("AA_DB_NAME", "Application.db"),
                Context.MODE_PRIVATE, null);
        // Without AA_MODELS this splits into one empty name and throws, whereas ActiveAndroid then
        // scans the app for Model subclasses.
        for (String name : meta.getString("AA_MODELS", "").split(",")) {
            try {
                createTable(Class.forName(name.trim(), true, context.getClassLoader()));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    private static void createTable(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(Model.tableName(type))
                .append(" (").append(Model.idName(type)).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : Model.columns(type)) {
            Column column = field.getAnnotation(Column.class);
            sql.append(", \"").append(column.name()).append("\" ")
                    .append(field.getType() == String.class ? "TEXT" : "INTEGER");
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        database.execSQL(sql.append(")").toString());
    }
}
