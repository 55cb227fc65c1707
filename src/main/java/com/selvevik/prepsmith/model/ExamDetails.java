/*
 * Caches one JSON text blob per exam and exam session pair. Create looks the pair up first and
 * overwrites that row's data, or else inserts a new row, so repeated calls keep a single row per
 * pair.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONObject;

@Table(name = "ExamDetails", id = "_id")
public class ExamDetails extends Model {
    @Column(name = "exam_id")
    private int exam_id;
    @Column(name = "exam_session_id")
    private int exam_session_id;
    @Column(name = "data")
    public String data;

    /**
     * Both keys come from params and default to 0 when absent, and data becomes an empty string
     * when result lacks it. The saved row is returned from both branches.
     */
    public static ExamDetails Create(JSONObject result, JSONObject params){
        int exam_id = params.optInt("exam_id");
        int exam_session_id = params.optInt("exam_session_id");

        ExamDetails obj = Select(exam_id, exam_session_id);
        if(obj != null){
            obj.data = result.optString("data");
            obj.save();
        } else {
            obj = new ExamDetails();
            obj.exam_id = exam_id;
            obj.exam_session_id = exam_session_id;
            obj.data = result.optString("data");
            obj.save();
        }

        return obj;
    }

    public static ExamDetails Select(int exam_id, int exam_session_id) {
        return new Select()
                .from(ExamDetails.class)
                .where("exam_id = ? AND exam_session_id = ?", exam_id, exam_session_id)
                .executeSingle();
    }
}
