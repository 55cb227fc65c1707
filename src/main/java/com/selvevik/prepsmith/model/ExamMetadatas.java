/*
 * Keeps one metadata JSON string per exam and exam session pair. Create writes it as an
 * update-or-insert, and Select reads it back with the same two keys.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONObject;

@Table(name = "ExamMetadatas", id = "_id")
public class ExamMetadatas extends Model {
    @Column(name = "exam_id")
    private int exam_id;
    @Column(name = "exam_session_id")
    private int exam_session_id;
    @Column(name = "data")
    public String data;

    public static ExamMetadatas Create(JSONObject result, JSONObject params){
        int exam_id = params.optInt("exam_id");
        int exam_session_id = params.optInt("exam_session_id");

        // Select returns null when no row has this pair, which sends control to the insert branch.
        // A missing exam_id or exam_session_id in params is looked up and stored as 0.
        ExamMetadatas obj = Select(exam_id, exam_session_id);
        if(obj != null){
            obj.data = result.optString("data");
            obj.save();
        } else {
            obj = new ExamMetadatas();
            obj.exam_id = exam_id;
            obj.exam_session_id = exam_session_id;
            obj.data = result.optString("data");
            obj.save();
        }

        return obj;
    }

    public static ExamMetadatas Select(int exam_id, int exam_session_id) {
        return new Select()
                .from(ExamMetadatas.class)
                .where("exam_id = ? AND exam_session_id = ?", exam_id, exam_session_id)
                .executeSingle();
    }
}
