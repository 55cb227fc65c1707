/*
 * Saves the signed-in user's profile from a server response, and for accounts of user_type 5 also
 * saves the followees attached to it. Create maps the data object onto the column fields with
 * Gson, saves the user, then passes its id and the followees array to Followees.Create as their
 * parent.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "users", id = "_id")
public class Users extends Model {
    /**
     * The server id is unique with REPLACE on conflict, so saving the same id again replaces the
     * earlier row.
     */
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    private int id;
    @Column(name = "external_id")
    private int external_id;
    @Column(name = "email")
    private String email;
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

    /**
     * result must contain a data object, because each optJSONObject("data") call is used without a
     * check. With no try block, errors from Gson, save and Followees.Create reach the caller.
     */
    public static Users Create(JSONObject result){
        Users user = null;
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();
        // An id of 0, or no id at all, returns null and stores nothing.
        if(result.optJSONObject("data").optInt("id", 0) != 0){
            String exam_dates = "";
            String last_exam = "";

            // Only when user_type is not 5 are the arrays copied out as text and removed before
            // Gson runs. For type 5 both fields end up as empty strings.
            if (result.optJSONObject("data").optInt("user_type") != 5) {
                exam_dates = result.optJSONObject("data").optJSONArray("exam_dates").toString();
                last_exam = result.optJSONObject("data").optJSONArray("last_exam").toString();

                result.optJSONObject("data").remove("exam_dates");
                result.optJSONObject("data").remove("last_exam");

            }
            user = gson.fromJson(result.optJSONObject("data").toString(), Users.class);
            user.exam_dates = exam_dates;
            user.last_exam = last_exam;
            user.save();

            // Followees are saved after the user row, with parent_id set to user.id. For example,
            // data {"id":42,"user_type":5,"followees":[...]} saves user 42 and each followee with
            // parent_id 42.
            JSONArray user_list = result.optJSONObject("data").optJSONArray("followees");
            if (user.user_type == 5 && user_list != null){

                Followees.Create(user.id, user_list);
            }
        }
        return user;
    }

    private static Users Select(int id){
        return new Select()
                .from(Users.class)
                .where("id = ?", id)
                .executeSingle();
    }
}
