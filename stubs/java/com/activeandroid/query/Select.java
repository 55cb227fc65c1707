// Stand-in for ActiveAndroid (not served by any registry here): starts a query over a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> type) {
        return new From(false, type);
    }
}
