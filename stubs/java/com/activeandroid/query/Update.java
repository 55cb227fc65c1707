// Stand-in for ActiveAndroid (not served by any registry here): UPDATE table SET ... WHERE ...; the
// arguments are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private String where = "";
    private String[] arguments = new String[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String set) {
        this.set = set;
        return this;
    }

    public Update where(String where, Object... args) {
        this.where = " WHERE " + where;
        arguments = From.strings(args);
        return this;
    }

    public void execute() {
        ActiveAndroid.getDatabase().execSQL("UPDATE " + type.getAnnotation(Table.class).name() + " SET " + set + where, arguments);
    }
}
