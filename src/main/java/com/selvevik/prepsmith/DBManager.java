/*
 * Links api endpoint names to ActiveAndroid model tables, so server responses can be stored and
 * read back later. upsertDB passes a result and request params to the matching model's Create or
 * Update. selectDB uses the same names to rebuild a JSONObject, usually shaped {"result": true,
 * "data": ...}, from stored rows. vocabHistory and getCount stamp requests with the current week
 * and week-based year in a fixed GMT+8 zone, then store or count vocab history rows. Errors go to
 * Crashlytics and yield null or a partial result instead of being thrown.
 */
package com.selvevik.prepsmith;

import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.selvevik.prepsmith.model.ExamAnswers;
import com.selvevik.prepsmith.model.ExamDetails;
import com.selvevik.prepsmith.model.ExamMetadatas;
import com.selvevik.prepsmith.model.ExamReviews;
import com.selvevik.prepsmith.model.ExamSessions;
import com.selvevik.prepsmith.model.GapQuizzes;
import com.selvevik.prepsmith.model.Homeworks;
import com.selvevik.prepsmith.model.Notifications;
import com.selvevik.prepsmith.model.Users;
import com.selvevik.prepsmith.model.VocabHistories;
import com.selvevik.prepsmith.model.Vocabs;
import com.selvevik.prepsmith.model.Wordlist;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBManager {
    /**
     * Records only the first element of "histories" and returns params with a "rank" object added;
     * any failure returns null instead. A null or empty "histories", or a first entry without an
     * int "vocab_id", throws inside the try and so also yields null.
     */
    public static JSONObject vocabHistory(int user_id, JSONObject params) {
        JSONArray histories = params.optJSONArray("histories");
        try {
            TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
            // Locale.UK makes weeks start on Monday and need four days in a year to count as that
            // year's week 1, so WEEK_OF_YEAR follows the ISO week scheme. The zone is fixed at
            // GMT+8, so the week boundary does not move with the device's own zone.
            Calendar calendar = Calendar.getInstance(Locale.UK);
            calendar.setTimeZone(tz);
            int year = calendar.get(Calendar.YEAR);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int month = calendar.get(Calendar.MONTH);
            // MONTH is zero-based, so 11 is December and 0 is January. A late-December day whose
            // week already counts as week 1 of the next year gets year + 1. An early-January day
            // still in the previous year's week 52 or 53 gets year - 1. No real January week
            // exceeds 10, so that bound only catches the carried-over week.
            if (month == 11 && week == 1) {
                year = year + 1;
            } else if (month == 0 && week > 10) {
                year = year - 1;
            }

            JSONObject vocab = histories.optJSONObject(0);
            int vocab_id = vocab.getInt("vocab_id");
            int current_level = vocab.optInt("current_level", 0);
            int wordlist_id = params.optInt("wordlist_id", 0);
            // The wordlist's test type is looked up locally so the history row and the returned
            // rank carry it; wordlist_id defaults to 0 when absent.
            int test_type_id = Wordlist.getTestTypeId(wordlist_id);
            boolean isCorrect = vocab.optBoolean("isCorrect", false);
            JSONObject history = new JSONObject();
            history.put("user_id", user_id);
            history.put("year", year);
            history.put("week", week);
            history.put("isCorrect", isCorrect);
            history.put("vocab_id", vocab_id);
            history.put("wordlist_id", wordlist_id);
            history.put("test_type_id", test_type_id);
            history.put("current_level", current_level);
            // Create runs before Count with the same object, so the row just stored is already in
            // the table when the weekly total is read.
            VocabHistories.Create(history);

            int count = VocabHistories.Count(history);
            JSONObject result = new JSONObject();
            result.put("week", week);
            result.put("year", year);
            result.put("test_type_id", test_type_id);
            result.put("words", count);
            // params is changed in place. The caller gets back the object it passed, now holding
            // "rank" with week, year, test_type_id and the count under "words".
            params.put("rank", result);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            params = null;
        }
        return params;
    }

    /**
     * Reads the same weekly total as vocabHistory without writing a row. "test_type_id" is
     * required: getInt throws when it is missing or not numeric, and the method then returns null.
     */
    public static JSONObject getCount(int user_id, JSONObject params) {
        try {
            TimeZone tz = TimeZone.getTimeZone("GMT+8:00");
            Calendar calendar = Calendar.getInstance(Locale.UK);
            calendar.setTimeZone(tz);
            int year = calendar.get(Calendar.YEAR);
            int week = calendar.get(Calendar.WEEK_OF_YEAR);
            int month = calendar.get(Calendar.MONTH);
            if (month == 11 && week == 1) {
                year = year + 1;
            } else if (month == 0 && week > 10) {
                year = year - 1;
            }

            int test_type_id = params.getInt("test_type_id");
            // req holds only user, year, week and type, with no vocab_id or isCorrect, unlike the
            // object vocabHistory passes to Count.
            JSONObject req = new JSONObject();
            req.put("user_id", user_id);
            req.put("year", year);
            req.put("week", week);
            req.put("test_type_id", test_type_id);
            int count = VocabHistories.Count(req);
            JSONObject result = new JSONObject();
            result.put("week", week);
            result.put("year", year);
            result.put("test_type_id", test_type_id);
            result.put("words", count);
            params.put("rank", result);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            params = null;
        }
        return params;
    }

    public static void deleteExam(int user_id, int exam_id) {
        ExamSessions.DeleteExam(user_id, exam_id);
    }

    /**
     * Dispatches on the api string, and an api that matches no branch stores nothing and raises
     * nothing. api must be non-null because equals is called on it first. Six api names all store
     * the result through Users.Create.
     */
    public static void upsertDB(int user_id, String api, JSONObject result, JSONObject params) {
        if (api.equals("signin") || api.equals("signup") || api.equals("link/confirm")
                || api.equals("reset_password") || api.equals("users/update") || api.equals("auth/social")) {
            Users.Create(result);
        } else if (api.equals("exam_sessions")) {
            ExamSessions.Create(result);
        } else if (api.equals("gap_quiz/list")) {
            GapQuizzes.Create(result);
        } else if (api.equals("exam_detail")) {
            ExamDetails.Create(result, params);
        } else if (api.equals("exam_metadata")) {
            ExamMetadatas.Create(result, params);
        } else if (api.equals("exam_review")) {
            ExamReviews.Create(result, params);
        } else if (api.contains("notification/list")) {
            Notifications.Create(result);
        } else if (api.equals("wordlist")) {
            Wordlist.Create(result, params, user_id);
        } else if (api.equals("wordlist/vocab")) {
            Vocabs.Create(result, params, user_id);
        } else if (api.equals("wordlist/history")) {
            // "wordlist/history" and "answer" store from the request params, not from the server
            // result.
            Wordlist.Update(params, user_id);
        } else if (api.equals("answer")) {
            ExamAnswers.Create(params);
        } else if (api.equals("homework")) {
            Homeworks.Create(result, user_id);
        }
    }

    /**
     * Returns an empty JSONObject when the api matches no branch or a single-row lookup finds
     * nothing. "result" is put only on paths that reached stored rows. Exceptions are caught at
     * the end, and the partly filled object is still returned.
     */
    public static JSONObject selectDB(int user_id, String api, JSONObject params) {
        JSONObject result = new JSONObject();

        try {
            if (api.equals("exam_sessions")) {
                JSONArray exam_sessions = new JSONArray();
                try {
                    // test_type_id defaults to the string "1" when absent, and sessions are
                    // selected by it; each stored row's data string is parsed as a JSONObject.
                    String test_type_id = params.optString("test_type_id", "1");
                    List<ExamSessions> examSessions = ExamSessions.SelectAll(user_id, test_type_id);
                    result.put("result", true);
                    for ( ExamSessions es : examSessions) {
                        JSONObject data = new JSONObject(es.data);
                        exam_sessions.put(data);
                    }
                    result.put("data", exam_sessions);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            } else if (api.equals("gap_quiz/list")) {
                JSONArray gap_quiz = new JSONArray();
                List<GapQuizzes> gapquizzes = GapQuizzes.SelectAll(user_id, params.optString("test_type_id", "1"));
                result.put("result", true);
                for (GapQuizzes quiz : gapquizzes) {
                    gap_quiz.put(new JSONObject(quiz.data));
                }
                result.put("data", gap_quiz);
            } else if (api.equals("exam_review")) {
                // Reviews are looked up by exam_id and exam_session_id, both defaulting to 0.
                // Unlike detail and metadata, the stored review data is parsed as a JSONArray.
                // Both ids are echoed back beside the data.
                ExamReviews examReview = ExamReviews.Select(params.optInt("exam_id", 0), params.optInt("exam_session_id", 0));
                if (examReview != null) {
                    result.put("result", true);
                    result.put("data", new JSONArray(examReview.data));
                    result.put("exam_session_id", params.optInt("exam_session_id"));
                    result.put("exam_id", params.optInt("exam_id"));
                }
            } else if (api.equals("exam_detail")) {
                ExamDetails examDetail = ExamDetails.Select(params.optInt("exam_id", 0), params.optInt("exam_session_id", 0));
                if (examDetail != null) {
                    result.put("result", true);
                    result.put("data", new JSONObject(examDetail.data));
                    result.put("exam_session_id", params.optInt("exam_session_id"));
                    result.put("exam_id", params.optInt("exam_id"));
                }
            } else if (api.equals("exam_metadata")) {
                ExamMetadatas examMetadata = ExamMetadatas.Select(params.optInt("exam_id", 0), params.optInt("exam_session_id", 0));
                if (examMetadata != null) {
                    result.put("result", true);
                    result.put("data", new JSONObject(examMetadata.data));
                    result.put("exam_session_id", params.optInt("exam_session_id"));
                    result.put("exam_id", params.optInt("exam_id"));
                }
            } else if (api.contains("notification/list")) {
                JSONArray notis = new JSONArray();
                List<Notifications> notifications = Notifications.SelectAll(user_id);
                result.put("result", true);
                for (Notifications noti : notifications) {
                    JSONObject nt = new JSONObject();
                    nt.put("id", noti.id);
                    nt.put("user_id", noti.user_id);
                    nt.put("content", noti.content);
                    nt.put("other", noti.other);
                    // The boolean read flag is sent as 1 or 0.
                    int read = noti.read ? 1 : 0;
                    nt.put("read", read);
                    notis.put(nt);
                }
                result.put("data", notis);
            } else if (api.equals("wordlist")) {
                JSONArray wordlist = new JSONArray();
                List<Wordlist> wls = Wordlist.SelectAll(user_id);
                result.put("result", true);
                for (Wordlist wl : wls) {
                    // One count query per wordlist adds vocab_count, the number of Vocabs rows
                    // stored for this user under that list. The mywordlist branch below builds the
                    // same item shape from Wordlist.MyWordlist.
                    int count = new Select().from(Vocabs.class).where("user_id = ? AND wordlist_id = ?", user_id, wl.id).count();
                    JSONObject item = new JSONObject();
                    item.put("id", wl.id);
                    item.put("test_type_id", wl.test_type_id);
                    item.put("level", wl.level);
                    item.put("list", wl.list);
                    item.put("current_level", wl.current_level);
                    item.put("updated_at", wl.updated_at);
                    item.put("vocab_count", count);
                    wordlist.put(item);
                }
                result.put("data", wordlist);
            } else if (api.equals("mywordlist")) {
                JSONArray wordlist = new JSONArray();
                List<Wordlist> wls = Wordlist.MyWordlist(user_id);
                result.put("result", true);
                for (Wordlist wl : wls) {
                    int count = new Select().from(Vocabs.class).where("wordlist_id = ? AND user_id = ?", wl.id, user_id).count();
                    JSONObject item = new JSONObject();
                    item.put("id", wl.id);
                    item.put("test_type_id", wl.test_type_id);
                    item.put("level", wl.level);
                    item.put("list", wl.list);
                    item.put("current_level", wl.current_level);
                    item.put("updated_at", wl.updated_at);
                    item.put("vocab_count", count);
                    wordlist.put(item);
                }
                result.put("data", wordlist);
            } else if (api.equals("wordlist/vocab") || api.equals("mywordlist/vocab")) {
                JSONArray vocabs = new JSONArray();
                // Both vocab apis read the same rows; "id" names the wordlist and defaults to 0
                // when absent.
                List<Vocabs> vcs = Vocabs.SelectByWordlist(params.optInt("id"), user_id);
                result.put("result", true);
                for (Vocabs vc : vcs) {
                    JSONObject item = new JSONObject();
                    item.put("id", vc.id);
                    item.put("word", vc.word);
                    item.put("definition", vc.definition);
                    item.put("current_level", vc.current_level);
                    vocabs.put(item);
                }
                result.put("data", vocabs);
            } else if (api.equals("homework")) {
                // One Homeworks row is read for the user, and its data is parsed as a JSONObject.
                Homeworks homeworks = Homeworks.Select(user_id);
                if (homeworks != null) {
                    result.put("result", true);
                    result.put("data", new JSONObject(homeworks.data));
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Rebuilds the stored answers of one exam session as a JSONArray of answer objects. It returns
     * null both when no answers are stored and when anything throws, so a null result does not
     * tell the caller which of these happened.
     */
    public static JSONArray selectAnswers(int exam_session_id) {
        try {
            List<ExamAnswers> examAnswers = ExamAnswers.Select_by_Exam(exam_session_id);
            JSONArray array = new JSONArray();
            if (examAnswers.size() > 0) {
                for (ExamAnswers el : examAnswers) {
                    JSONObject item = new JSONObject();
                    item.put("id", el.id);
                    item.put("adaptive_selected", el.adaptive_selected);
                    item.put("content", el.content);
                    item.put("exam_session_id", el.exam_session_id);
                    item.put("is_correct", el.is_correct);
                    item.put("possible_answer_id", el.possible_answer_id);
                    item.put("question_id", el.question_id);
                    array.put(item);
                }
                return array;
            } else {
                return null;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return null;
    }

}
