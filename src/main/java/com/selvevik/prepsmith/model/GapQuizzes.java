/*
 * Syncs the server's gap quiz list into a local table and lists it per user and test type, newest
 * first. Create reuses the row with the same server id when one exists and refreshes its filter
 * columns and full JSON copy.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "GapQuizzes", id = "_id")
public class GapQuizzes extends Model {
    /**
     * Static working slot that Create fills for each entry. After Create returns it still refers
     * to the last row handled, and every caller of the class shares it.
     */
    private static GapQuizzes gapQuiz;
    @Column(name = "id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int id;
    @Column(name = "user_id")
    public int user_id;
    @Column(name = "exam_id")
    public int exam_id;
    @Column(name = "test_type_id")
    public int test_type_id;
    @Column(name = "data")
    public String data;
    @Column(name = "updated_at")
    public String updated_at;

    /**
     * A missing data array or a null entry throws. The catch logs it and ends the loop, leaving
     * earlier entries saved.
     */
    public static void Create(JSONObject result){
        JSONArray list = result.optJSONArray("data");
        try{
            for(int i = 0; i < list.length(); i++){
                JSONObject obj = list.optJSONObject(i);
                int id = obj.optInt("id");
                gapQuiz = Select(id);
                if(gapQuiz == null){
                    gapQuiz = new GapQuizzes();
                    gapQuiz.id = id;
                }
                gapQuiz.user_id = obj.optInt("user_id");
                gapQuiz.exam_id = obj.optInt("exam_id");
                gapQuiz.test_type_id = obj.optInt("test_type_id");
                gapQuiz.updated_at = obj.optString("updated_at");
                gapQuiz.data = obj.toString();
                gapQuiz.save();
            }
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Only the exact test_type_id is matched here; unlike ExamSessions, no extra types are added.
     * updated_at is sorted as text.
     */
    public static List<GapQuizzes> SelectAll(int user_id, String test_type_id){
        List<GapQuizzes> list = new Select()
                .from(GapQuizzes.class)
                .where("user_id = ? AND test_type_id = ?", user_id, test_type_id)
                .orderBy("updated_at desc")
                .execute();
        return list;
    }

    private static GapQuizzes Select(int id){
        return new Select()
                .from(GapQuizzes.class)
                .where("id = ?", id)
                .executeSingle();
    }
}
