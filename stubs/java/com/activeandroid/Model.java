// Stand-in for ActiveAndroid (not served by any registry here): the base of every stored model.
// The row key is kept in a transient field, so Gson leaves it alone when it fills a model.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private transient Long rowId;

    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (rowId != null) {
            values.put(idName(getClass()), rowId);
        }
        // This stub always inserts with CONFLICT_REPLACE and returns nothing. ActiveAndroid
        // instead updates the existing row when the id is set, and its save returns the id.
        rowId = ActiveAndroid.getDatabase().insertWithOnConflict(tableName(getClass()), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static <T extends Model> T load(Class<T> type, Cursor cursor) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        T model = constructor.newInstance();
        ((Model) model).rowId = cursor.getLong(cursor.getColumnIndexOrThrow(idName(type)));
        for (Field field : columns(type)) {
            int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
            Class<?> kind = field.getType();
            if (cursor.isNull(index)) {
                if (!kind.isPrimitive()) {
                    field.set(model, null);
                }
            } else if (kind == String.class) {
                field.set(model, cursor.getString(index));
            } else if (kind == boolean.class || kind == Boolean.class) {
                field.set(model, cursor.getInt(index) != 0);
            } else if (kind == Date.class) {
                field.set(model, new Date(cursor.getLong(index)));
            } else if (kind == long.class || kind == Long.class) {
                field.set(model, cursor.getLong(index));
            } else {
                // Every other type, floats and doubles included, is read as an int in this stub,
                // unlike ActiveAndroid, which reads them as floating values.
                field.set(model, cursor.getInt(index));
            }
        }
        return model;
    }

    static String tableName(Class<?> type) {
        return type.getAnnotation(Table.class).name();
    }

    static String idName(Class<?> type) {
        return type.getAnnotation(Table.class).id();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
