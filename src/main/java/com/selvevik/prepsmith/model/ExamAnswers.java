/*
 * Turns a server response into one stored answer row and reads back the answers of an exam
 * session. Create parses the nested "answer" object with Gson straight into the column fields and
 * saves it, and Select_by_Exam queries that table by session id.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONObject;

@Table(name = "ExamAnswers", id = "_id")
public class ExamAnswers extends Model {
    @Column(name = "id")
    public int id;
    @Column(name = "exam_session_id")
    public int exam_session_id;
    @Column(name = "question_id")
    public int question_id;
    @Column(name = "possible_answer_id")
    public int possible_answer_id;
    @Column(name = "content")
    public String content;
    @Column(name = "is_correct")
    public boolean is_correct;
    @Column(name = "adaptive_selected")
    public boolean adaptive_selected;

    /**
     * Any failure is logged and swallowed. This includes a missing "answer" key, because
     * optJSONObject then gives null and toString throws. The result is null if parsing failed, or
     * the parsed but unsaved object if only save() threw.
     */
    public static ExamAnswers Create(JSONObject result){
        ExamAnswers answers = null;
        try{
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            answers = gson.fromJson(result.optJSONObject("answer").toString(), ExamAnswers.class);
            answers.save();
        } catch (Exception e){
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return answers;
    }

    public static List<ExamAnswers> Select_by_Exam(int exam_session_id) {
        return new Select()
                .from(ExamAnswers.class)
                .where("exam_session_id = ?", exam_session_id)
                .execute();
    }
}
