/*
 * Stores server notifications locally and returns them per user, optionally marking them read
 * first. Create inserts entries not yet present by id, ReadAll flips this user's unread flags
 * before selecting, and SelectAll selects without changing anything.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "notifications", id = "_id")
public class Notifications extends Model {
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int id;
    @Column(name = "user_id")
    public String user_id;
    @Column(name = "content")
    public String content;
    @Column(name = "other")
    public String other;
    /**
     * A boxed Boolean, so Gson leaves it null when the JSON has no read key.
     */
    @Column(name = "read")
    public Boolean read;

    public static void Create(JSONObject result){
        JSONArray list = result.optJSONArray("data");
        // A response without a data array saves nothing.
        if (list != null) {
            try{
                for(int i = 0; i < list.length(); i++){
                    JSONObject obj = list.optJSONObject(i);
                    int id = obj.optInt("id");
                    Notifications notification = Select(id);
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    // Only a missing row is built from the JSON. A row already stored is saved
                    // again as found, so this call does not change its content or read flag.
                    if(notification == null) {
                        notification = gson.fromJson(obj.toString(), Notifications.class);
                    }
                    notification.save();

                }
            } catch (Exception e){
                // A failing entry ends the loop; it is logged, and earlier entries remain saved.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks this user's unread rows as read, then returns this user's rows.
     */
    public static List<Notifications> ReadAll(int user_id){
        // The update must run before the select so that the returned rows already show read as 1.
        // The flag is stored as 1 or 0.
        new Update(Notifications.class)
                .set("read = 1")
                .where("read = 0 AND user_id = ?", user_id)
                .execute();

        List<Notifications> list = new Select()
                .from(Notifications.class)
                .where("user_id = ?", user_id)
                .execute();

        return list;
    }

    public static List<Notifications> SelectAll(int user_id){
        List<Notifications> list = new Select()
                .from(Notifications.class)
                .where("user_id = ?", user_id)
                .execute();
        return list;
    }

    private static Notifications Select(int id){
        return new Select()
                .from(Notifications.class)
                .where("id = ?", id)
                .executeSingle();
    }
}
