/*
 * Records one row per vocabulary answer and answers per-week questions about them. Create saves
 * every call as a new row, Select finds one row by word, week, year, test type and user, and Count
 * tallies the distinct words answered correctly in a week.
 */
package com.selvevik.prepsmith.model;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import org.json.JSONObject;

@Table(name = "VocabHistories", id = "_id")
public class VocabHistories extends Model {
    @Column(name = "vocab_id")
    private int vocab_id;
    @Column(name = "wordlist_id")
    private int wordlist_id;
    @Column(name = "answer_id")
    private int answer_id;
    @Column(name = "test_type_id")
    private int test_type_id;
    @Column(name = "isCorrect")
    private boolean isCorrect;
    @Column(name = "week")
    private int week;
    @Column(name = "year")
    private int year;
    @Column(name = "current_level")
    private int current_level;
    @Column(name = "user_id")
    private int user_id;

    public static VocabHistories Create(JSONObject params){
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        // Gson fills the fields whose names match params keys exactly, such as isCorrect. Keys
        // with no matching field are ignored, and absent keys leave Java defaults.
        VocabHistories obj = gson.fromJson(params.toString(), VocabHistories.class);
        obj.save();

        return obj;
    }

    /**
     * Each missing key in params is matched as 0, and executeSingle yields null when no row
     * matches.
     */
    public static VocabHistories Select(JSONObject params) {
        return new Select()
                .from(VocabHistories.class)
                .where("vocab_id = ? AND year = ? AND week = ? AND test_type_id = ? AND user_id = ?", params.optInt("vocab_id"), params.optInt("year"), params.optInt("week"), params.optInt("test_type_id"), params.optInt("user_id"))
                .executeSingle();
    }

    public static int Count(JSONObject params) {
        int count = 0;
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery("SELECT DISTINCT(vocab_id) AS count FROM VocabHistories WHERE year = " + params.optInt("year") + " AND week = " + params.optInt("week") + " AND test_type_id = " + params.optInt("test_type_id") + " AND isCorrect = 1 AND user_id = " + params.optInt("user_id"), null);

        // getCount is the number of distinct vocab_id rows, so each pass stores the same value and
        // an empty result leaves 0. For example, correct rows for words 3, 3 and 7 give 2.
        while (cursor.moveToNext()) {
            count = cursor.getCount();
        }
        cursor.close();
        return count;
    }
}
