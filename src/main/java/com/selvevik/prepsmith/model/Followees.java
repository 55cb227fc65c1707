/*
 * Stores the accounts linked to a parent user, one row per followee keyed by server id.
 * Users.Create passes the parent's id and the followee array to Create, which maps each entry onto
 * the column fields with Gson. The Select methods read rows back by parent, by id within a parent,
 * or by remember_token.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Followees", id = "_id")
public class Followees extends Model {
    /**
     * The server id is unique with REPLACE on conflict, so saving a followee whose id already
     * exists replaces the old row.
     */
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private int id;
    @Column(name = "external_id")
    private int external_id;
    @Column(name = "email")
    private String email;
    @Column(name = "parent_id")
    private int parent_id;
    @Column(name = "first_name")
    private String first_name;
    @Column(name = "last_name")
    private String last_name;
    @Column(name = "birthday")
    private String birthday;
    @Column(name = "city")
    private String city;
    @Column(name = "phone_number")
    private String phone_number;
    @Column(name = "gender")
    private String gender;
    @Column(name = "highschool")
    private String highschool;
    @Column(name = "current_grade")
    private int current_grade;
    @Column(name = "dream_college")
    private String dream_college;
    @Column(name = "intended_major")
    private String intended_major;
    @Column(name = "exam_dates")
    private String exam_dates;
    @Column(name = "last_exam")
    private String last_exam;
    @Column(name = "default_course")
    private int default_course;
    @Column(name = "user_type")
    private int user_type;

    //Mobile device related columns
    @Column(name = "md_iphone")
    private boolean md_iphone;
    @Column(name = "md_ipad")
    private boolean md_ipad;
    @Column(name = "md_android_phone")
    private boolean md_android_phone;
    @Column(name = "md_android_tablet")
    private boolean md_android_tablet;
    @Column(name = "md_other")
    private boolean md_other;
    @Column(name = "md_none")
    private boolean md_none;

    @Column(name = "remember_token")
    private String remember_token;

    /**
     * With no try block, a parse or save failure reaches the caller, and entries after it are not
     * stored.
     */
    public static void Create(int parent_id, JSONArray user_list){
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        for (int i = 0; i < user_list.length(); i++){
            JSONObject obj = user_list.optJSONObject(i);
            // exam_dates and last_exam arrive as JSON arrays but are String fields, so they are
            // captured as array text and removed before Gson runs; Gson would reject an array
            // where it expects a string. Each entry must carry both arrays, and the removal also
            // changes the caller's objects.
            String exam_dates = obj.optJSONArray("exam_dates").toString();
            String last_exam = obj.optJSONArray("last_exam").toString();

            obj.remove("exam_dates");
            obj.remove("last_exam");

            Followees user = gson.fromJson(obj.toString(), Followees.class);
            user.exam_dates = exam_dates;
            user.last_exam = last_exam;
            // parent_id is overwritten with the argument whatever the JSON held.
            user.parent_id = parent_id;
            user.save();
        }
    }

    public static List<Followees> SelectAll(int parent_id){
        return new Select()
                .from(Followees.class)
                .where("parent_id = ?", parent_id)
                .execute();
    }

    public static Followees Select(int id, int parent_id){
        return new Select()
                .from(Followees.class)
                .where("id = ? AND parent_id = ?", id, parent_id)
                .executeSingle();
    }

    /**
     * Returns the server id of the followee holding this token. The token must match a row,
     * because with no match obj is null and reading its id throws.
     */
    public static int FindByToken(String token){
        Followees obj = new Select()
                .from(Followees.class)
                .where("remember_token = ?", token)
                .executeSingle();
        return obj.id;
    }
}
