/*
 * Stores one review JSON string per exam and exam session pair, using the same look-up, then
 * update-or-insert flow as ExamDetails.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONObject;

@Table(name = "ExamReviews", id = "_id")
public class ExamReviews extends Model {
    @Column(name = "exam_id")
    private int exam_id;
    @Column(name = "exam_session_id")
    private int exam_session_id;
    @Column(name = "data")
    public String data;
    /**
     * Create never writes this flag. A new row gets Java's default false, and an existing row
     * keeps whatever value the table already holds.
     */
    @Column(name = "completed")
    public boolean completed;

    public static ExamReviews Create(JSONObject result, JSONObject params){
        int exam_id = params.optInt("exam_id");
        int exam_session_id = params.optInt("exam_session_id");

        // On an existing row only data is overwritten; exam_id and exam_session_id stay as stored,
        // since they already match the lookup.
        ExamReviews obj = Select(exam_id, exam_session_id);
        if(obj != null){
            obj.data = result.optString("data");
            obj.save();
        } else {
            obj = new ExamReviews();
            obj.exam_id = exam_id;
            obj.exam_session_id = exam_session_id;
            obj.data = result.optString("data");
            obj.save();
        }

        return obj;
    }

    public static ExamReviews Select(int exam_id, int exam_session_id) {
        return new Select()
                .from(ExamReviews.class)
                .where("exam_id = ? AND exam_session_id = ?", exam_id, exam_session_id)
                .executeSingle();
    }
}
