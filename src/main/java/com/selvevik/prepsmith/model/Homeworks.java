/*
 * Holds a single homework JSON string per user. Create updates that user's row if Select finds it,
 * or else inserts one, and returns the saved row either way.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONObject;

@Table(name = "Homeworks", id = "_id")
public class Homeworks extends Model {
    @Column(name = "user_id")
    public int user_id;
    @Column(name = "data")
    public String data;

    public static Homeworks Create(JSONObject result, int user_id){
        // data falls back to an empty string when result has no data key, so a row is still
        // written.
        Homeworks obj = Select(user_id);
        if(obj != null){
            obj.data = result.optString("data");
            obj.save();
        } else {
            obj = new Homeworks();
            obj.user_id = user_id;
            obj.data = result.optString("data");
            obj.save();
        }
        return obj;
    }

    public static Homeworks Select(int user_id) {
        return new Select()
                .from(Homeworks.class)
                .where("user_id = ?", user_id)
                .executeSingle();
    }
}
