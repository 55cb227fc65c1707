/*
 * Mirrors the server's exam session list into a local table and serves it back per user and test
 * type. Create upserts each array entry by its server id, keeping a few filter columns plus the
 * entry's full JSON in data. SelectAll filters and sorts those rows, and DeleteExam removes every
 * session of one exam for a user.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "ExamSessions", id = "_id")
public class ExamSessions extends Model {
    /**
     * The server id is unique, and an insert that collides with an existing id replaces that row.
     * Create looks the id up and reuses that row before saving.
     */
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
     * A missing data array or a null entry throws inside the try. The exception is logged and the
     * remaining entries are skipped, while entries saved before the failure stay saved.
     */
    public static void Create(JSONObject result){
        JSONArray list = result.optJSONArray("data");
        try{
            for(int i = 0; i < list.length(); i++){
                JSONObject obj = list.optJSONObject(i);
                int id = obj.optInt("id");
                ExamSessions session = Select(id);
                if(session == null){
                    session = new ExamSessions();
                    session.id = id;
                }
                session.user_id = obj.optInt("user_id");
                session.exam_id = obj.optInt("exam_id");
                session.test_type_id = obj.optInt("test_type_id");
                session.updated_at = obj.optString("updated_at");
                // The whole entry is kept as text, so fields without their own column are still
                // stored.
                session.data = obj.toString();
                session.save();
            }
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * test_type_id is bound as a string. Rows come newest first by sorting the updated_at text in
     * descending order.
     */
    public static List<ExamSessions> SelectAll(int user_id, String test_type_id){
        List<ExamSessions> list = null;
        if(test_type_id.equals("8") || test_type_id.equals("9")) { // these types also include test type 10
            list = new Select()
                    .from(ExamSessions.class)
                    .where("user_id = ? AND (test_type_id = ? OR test_type_id = 10)", user_id, test_type_id)
                    .orderBy("updated_at desc")
                    .execute();
        } else {
            list = new Select()
                    .from(ExamSessions.class)
                    .where("user_id = ? AND test_type_id = ?", user_id, test_type_id)
                    .orderBy("updated_at desc")
                    .execute();
        }


        return list;
    }

    private static ExamSessions Select(int id){
        return new Select()
                .from(ExamSessions.class)
                .where("id = ?", id)
                .executeSingle();
    }

    public static void DeleteExam(int user_id, int exam_id){
        new Delete()
                .from(ExamSessions.class)
                .where("user_id = ? AND exam_id = ?", user_id, exam_id)
                .execute();
    }
}
